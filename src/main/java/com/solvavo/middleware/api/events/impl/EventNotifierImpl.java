package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventNotifier;
import com.solvavo.middleware.api.events.EventStatus;

import java.util.function.BiConsumer;

class EventNotifierImpl implements EventNotifier {

  private final EventQueue<EventData> eventQueue;
  private final BiConsumer<EventStatus, EventData> statusObserver;

  EventNotifierImpl(EventQueue<EventData> eventQueue, BiConsumer<EventStatus, EventData> statusObserver) {
    this.eventQueue = eventQueue;
    this.statusObserver = statusObserver;
  }

  public EventQueue<EventData> getEventQueue() {
    return eventQueue;
  }

  @Override
  public void notify(EventData eventData) {
    // Each EventData is single-use; notifying the same object twice throws.
    if (eventData.getStatus() != EventStatus.NONE) {
      throw new IllegalStateException("Event is already queued or processed.");
    }
    // The observer is attached before the first status change, so monitoring sees WAITING.
    eventData.addStatusObserver(statusObserver);
    eventData.setStatus(EventStatus.WAITING);
    // A rejected enqueue throws nothing; it is reported only through the FAILED_TO_QUEUE status. An
    // event without a topic is rejected so, as it would make the grouping of its whole batch fail.
    if (eventData.getTopic() == null || !eventQueue.enqueue(eventData)) {
      eventData.setStatus(EventStatus.FAILED_TO_QUEUE);
    }
  }

  public void notify(String topic, Object data) {
    notify(new EventData(topic, data));
  }
}
