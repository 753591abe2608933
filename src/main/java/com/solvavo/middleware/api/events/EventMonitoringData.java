package com.solvavo.middleware.api.events;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the deliveries of one event: first deliveries (one per subscriber) and retries.
 */
public class EventMonitoringData {

  private final AtomicInteger subscriberCount = new AtomicInteger();
  private final AtomicInteger subscriberRetryCount = new AtomicInteger();

  public void incrementSubscriberCount() {
    subscriberCount.incrementAndGet();
  }

  public void incrementSubscriberRetryCount() {
    subscriberRetryCount.incrementAndGet();
  }

  public int getSubscriberCount() {
    return subscriberCount.get();
  }

  public int getSubscriberRetryCount() {
    return subscriberRetryCount.get();
  }
}
