/*
 * Declares an empty class in the peer review package, with no fields, methods or behaviour.
 */
package com.quavovel.project.peerreview;

public class PeerReviewWrapper {
}
