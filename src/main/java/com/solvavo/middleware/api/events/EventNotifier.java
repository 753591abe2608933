package com.solvavo.middleware.api.events;

/**
 * Publishes events to the bus.
 */
public interface EventNotifier {

  void notify(EventData eventData);

  void notify(String topic, Object data);
}
