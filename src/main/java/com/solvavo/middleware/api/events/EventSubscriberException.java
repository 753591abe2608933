package com.solvavo.middleware.api.events;

import java.util.Set;

/**
 * Thrown by a subscriber to retry only the events that failed.
 */
public class EventSubscriberException extends RuntimeException {

  private final transient Set<EventData> failedEventData;

  public EventSubscriberException(String message, Set<EventData> failedEventData) {
    super(message);
    this.failedEventData = failedEventData;
  }

  public Set<EventData> getFailedEventData() {
    return failedEventData;
  }
}
