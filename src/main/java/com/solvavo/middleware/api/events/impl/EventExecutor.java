package com.solvavo.middleware.api.events.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A pool of daemon consumer threads that drain the processor's queue.
 */
abstract class EventExecutor<T> {

  private static final Logger LOGGER = LogManager.getLogger(EventExecutor.class);
  private static final long IDLE_PAUSE_IN_MILLIS = 10;

  private final int consumersCount;
  private final String threadNamePrefix;

  EventExecutor(int consumersCount, String threadNamePrefix) {
    this.consumersCount = consumersCount;
    this.threadNamePrefix = threadNamePrefix;
  }

  protected abstract EventProcessor<T> getEventProcessor();

  /**
   * Starts the consumers; called once the subclass has built its processor.
   */
  void start() {
    for (int i = 1; i <= consumersCount; i++) {
      Thread consumer = new Thread(this::consume, threadNamePrefix + i);
      consumer.setDaemon(true);
      consumer.start();
    }
  }

  private void consume() {
    while (!Thread.currentThread().isInterrupted()) {
      try {
        // A pass that delivered nothing, such as one over a delayed retry alone, pauses so that
        // the consumer does not spin.
        if (!getEventProcessor().processBatch()) {
          Thread.sleep(IDLE_PAUSE_IN_MILLIS);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } catch (RuntimeException e) {
        LOGGER.error("Error while processing events.", e);
      }
    }
  }
}
