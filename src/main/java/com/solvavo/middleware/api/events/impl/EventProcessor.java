package com.solvavo.middleware.api.events.impl;

import java.util.List;

/**
 * Takes batches from a queue and fires them.
 */
abstract class EventProcessor<T> {

  private final EventQueue<T> eventQueue;
  private final int batchSize;

  EventProcessor(EventQueue<T> eventQueue, int batchSize) {
    this.eventQueue = eventQueue;
    this.batchSize = batchSize;
  }

  EventQueue<T> getEventQueue() {
    return eventQueue;
  }

  protected abstract void fireEvent(List<T> eventBatch, boolean waitForDelay);

  /**
   * Fires the next batch, waiting for one; returns false when every event of it went back to the
   * queue, as events not yet due do.
   */
  boolean processBatch() throws InterruptedException {
    List<T> batch = eventQueue.dequeue(batchSize);
    int sizeBefore = eventQueue.size();
    fireEvent(batch, true);
    return eventQueue.size() - sizeBefore < batch.size();
  }
}
