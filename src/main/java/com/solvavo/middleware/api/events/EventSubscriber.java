package com.solvavo.middleware.api.events;

import java.util.Set;

/**
 * Receives the events of the topics it is subscribed to, and of the topics above them.
 */
public interface EventSubscriber {

  void onEvent(EventData eventData);

  /**
   * Receives a batch; by default each event in turn. A subscriber that fails for only some events
   * throws an EventSubscriberException naming them.
   */
  default void onEvent(Set<EventData> eventData) {
    eventData.forEach(this::onEvent);
  }
}
