package com.quavovel.parser.dom.events;

import org.w3c.dom.Node;

/**
 * An event about a node of the DOM tree.
 *
 */
public class NodeEvent implements Event {
  private Node node;

  public NodeEvent(Node node) {
    this.node = node;
  }

  public Node getNode() {
    return node;
  }
}
