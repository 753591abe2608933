package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventSubscriber;

import java.util.Set;

/**
 * A retry on the internal retry topic: the events that a subscriber failed on, with their topic
 * and the number of this retry.
 */
final class EventRetryData extends EventData {

  static final String RETRY_TOPIC = "system/internal/event/retry";

  private final String actualTopic;
  private final transient EventSubscriber actualSubscriber;
  private final Set<EventData> actualEvents;
  private final int retryCount;

  EventRetryData(String actualTopic, EventSubscriber actualSubscriber, Set<EventData> actualEvents, int retryCount) {
    super(RETRY_TOPIC, null);
    this.actualTopic = actualTopic;
    this.actualSubscriber = actualSubscriber;
    this.actualEvents = actualEvents;
    this.retryCount = retryCount;
  }

  String getActualTopic() {
    return actualTopic;
  }

  EventSubscriber getActualSubscriber() {
    return actualSubscriber;
  }

  Set<EventData> getActualEvents() {
    return actualEvents;
  }

  int getRetryCount() {
    return retryCount;
  }
}
