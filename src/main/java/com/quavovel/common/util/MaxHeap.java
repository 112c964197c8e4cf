/*
 * Keeps objects in a binary max-heap ordered by integer priority, stored in the Vector itself,
 * where index i has children 2i+1 and 2i+2. enqueue sifts a new node up. dequeue takes the root,
 * moves the last node there and sifts it down through heapify. Vector methods called directly
 * bypass this ordering.
 */
package com.quavovel.common.util;

import java.util.Vector;

@SuppressWarnings("serial")
public class MaxHeap extends Vector<MaxHeap.Node> {
  private int maxCapacity = 0;

  public MaxHeap() {
    maxCapacity = Integer.MAX_VALUE;
  }

  public MaxHeap(int maxCapacity) {
    this.maxCapacity = maxCapacity;
  }

  /**
   * Returns false when full, so a capacity of 0 rejects every item. Parents with lower priority
   * move down into the gap, and a node with equal priority stays above the new one.
   */
  public synchronized boolean enqueue(Object o, int priority) {
    if (size() == maxCapacity)
      return false;

    Node n = new Node(o, priority);

    int pos = size();
    setSize(size() + 1);
    while (pos > 0 && elementAt(parent(pos)).priority < priority) {
      setElementAt(elementAt(parent(pos)), pos);
      pos = parent(pos);
    }
    setElementAt(n, pos);
    return true;
  }

  public synchronized Object dequeue() {
    if (size() == 0)
      return null;

    Object max = elementAt(0).data;
    // Moving the last node to the root before the tail is removed keeps the array contiguous. With
    // one element the root itself is removed and heapify returns at once. Null comes back both
    // when the heap is empty and when null data was stored.
    setElementAt(lastElement(), 0);
    removeElementAt(size() - 1);
    heapify(0);
    return max;
  }

  protected int left(int i) {
    return ((i + 1) << 1) - 1;
  }

  protected int right(int i) {
    return (i + 1) << 1;
  }

  protected int parent(int i) {
    return ((i + 1) >> 1) - 1;
  }

  /**
   * Example: priorities [3, 9, 5] at index 0 swap 3 with 9, then recurse at index 1, which has no
   * children.
   */
  protected synchronized void heapify(int position) {
    int l = left(position);
    int r = right(position);
    int largest;
    if (l < size() && elementAt(l).priority > elementAt(position).priority)
      largest = l;
    else
      largest = position;
    if (r < size() && elementAt(r).priority > elementAt(largest).priority)
      largest = r;
    if (largest != position) {
      exchange(position, largest);
      heapify(largest);
    }
  }

  protected synchronized void exchange(int i, int j) {
    Node temp = elementAt(j);
    setElementAt(elementAt(i), j);
    setElementAt(temp, i);
  }

  class Node {
    Object data;

    int priority;

    public Node(Object data, int priority) {
      this.data = data;
      this.priority = priority;
    }
  }
}
