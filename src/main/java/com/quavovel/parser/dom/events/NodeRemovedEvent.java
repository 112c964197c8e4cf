package com.quavovel.parser.dom.events;

import org.w3c.dom.Node;

/**
 * The event sent to {@link NodeRemovedListener}s.
 *
 */
public class NodeRemovedEvent extends NodeEvent {
  public NodeRemovedEvent(Node node) {
    super(node);
  }
}
