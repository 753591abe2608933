package com.solvavo.middleware.api.events;

/**
 * Subscribes and unsubscribes subscribers to topics.
 */
public interface EventManager {

  void subscribe(String topic, EventSubscriber eventSubscriber);

  void unsubscribe(String topic, EventSubscriber eventSubscriber);
}
