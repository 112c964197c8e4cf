package com.quavovel.parser.dom.events;

/**
 * Generic, marker interface for events.  Does not define anything.
 *
 */
public interface Event {

}
