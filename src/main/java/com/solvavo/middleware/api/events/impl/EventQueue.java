package com.solvavo.middleware.api.events.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The events waiting for delivery, bounded by MAX_CAPACITY.
 */
final class EventQueue<T> {

  private final BlockingQueue<T> queue = new LinkedBlockingQueue<>(EventProperties.MAX_CAPACITY.getFromConfig());

  /**
   * Returns false, and keeps nothing, when the queue is full.
   */
  boolean enqueue(T event) {
    return queue.offer(event);
  }

  /**
   * Waits for the first event, then takes up to maxSize in all.
   */
  List<T> dequeue(int maxSize) throws InterruptedException {
    List<T> batch = new ArrayList<>();
    batch.add(queue.take());
    queue.drainTo(batch, maxSize - 1);
    return batch;
  }

  int size() {
    return queue.size();
  }
}
