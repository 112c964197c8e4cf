package com.quavovel.parser.dom.events;

import org.w3c.dom.Node;

/**
 * The event passed to {@link NodeAddedListener}s.
 *
 */
public class NodeAddedEvent extends NodeEvent {
  public NodeAddedEvent(Node node) {
    super(node);
  }
}
