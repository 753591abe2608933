/*
 * Delivers one topic's batch to each of its subscribers and moves every event through its
 * statuses. When a subscriber fails, only the failed events are wrapped, together with that one
 * subscriber, into a delayed retry event. The retry event is published through the notifier on the
 * retry topic. The manager later hands that event back to onEvent, which calls fireEventWithRetry
 * for just that subscriber with the carried count, until the configured limit is reached.
 */
package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventStatus;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.EventSubscriberException;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class EventRetrySubscriber implements EventSubscriber {

  private static final Logger LOGGER = LogManager.getLogger(EventRetrySubscriber.class);

  private final EventNotifierImpl eventNotifier;

  EventRetrySubscriber(EventNotifierImpl eventNotifier) {
    this.eventNotifier = eventNotifier;
  }

  public void onEvent(EventData eventData) {
    // Anything other than a retry wrapper reaching the retry topic is logged and dropped.
    if(!(eventData instanceof EventRetryData)) {
      LOGGER.error("Event {} is invalid.", eventData);
      return;
    }

    EventRetryData retryEvent = (EventRetryData) eventData;

    Set<EventSubscriber> eventSubscribers = new HashSet<>();
    // Only the subscriber that failed is retried, so subscribers that succeeded do not get the
    // events twice.
    eventSubscribers.add(retryEvent.getActualSubscriber());

    fireEventWithRetry(retryEvent.getActualTopic(),
        eventSubscribers, retryEvent.getActualEvents(), retryEvent.getRetryCount());
  }

  public void fireEventWithRetry(String topic, Set<EventSubscriber> subscribers, Set<EventData> eventData,
      int retryCount) {

    int performanceThresholdInMillis = 1_000;

    // Every event starts as PROCESSING. A failure with any subscriber turns it to RETRYING or
    // FAILED_TO_NOTIFY, and the final pass turns only events still PROCESSING into PROCESSED.
    eventData.forEach(e -> e.setStatus(EventStatus.PROCESSING));

    for(EventSubscriber subscriber : subscribers) {
      Set<EventData> failedEvents = null;
      try {
        long startTime = System.currentTimeMillis();
        notify(eventData, subscriber, retryCount);
        long timeTakenInMillis = System.currentTimeMillis() - startTime;
        if(timeTakenInMillis > performanceThresholdInMillis) {
          LOGGER.info("Batch event with topic {} for subscriber {} taking long time: {} ms.",
              topic, subscriber.getClass().getSimpleName(), timeTakenInMillis);
        }
      } catch (EventSubscriberException e) {
        LOGGER.warn("{} occurred while processing events.", e.getClass().getSimpleName(), e);
        // A partial failure retries only the events the subscriber reported, and a null or empty
        // set means nothing is retried.
        failedEvents = e.getFailedEventData();
      } catch (RuntimeException e) {
        LOGGER.warn("{} occurred while processing events.", e.getClass().getSimpleName(), e);
        // Any other runtime failure retries the whole batch for this subscriber. Later subscribers
        // are still called either way.
        failedEvents = eventData;
      }
      if(failedEvents != null && !failedEvents.isEmpty()) {
        failedEvents.forEach(e -> e.setStatus(EventStatus.RETRYING));
        enqueueRetryEvent(topic, subscriber, failedEvents, retryCount);
      }
    }

    eventData.stream()
        .filter(e -> e.getStatus() == EventStatus.PROCESSING)
        .forEach(e -> e.setStatus(EventStatus.PROCESSED));
  }

  private void notify(Set<EventData> eventData, EventSubscriber eventSubscriber, int retryCount) {
    // Counters are incremented before onEvent, so deliveries that then fail are counted too.
    if(retryCount == 0) {
      eventData.forEach(e -> e.getMonitoringData().incrementSubscriberCount());
    } else {
      eventData.forEach(e -> e.getMonitoringData().incrementSubscriberRetryCount());
    }
    eventSubscriber.onEvent(eventData);
  }

  private void enqueueRetryEvent(String topic, EventSubscriber failedSubscriber, Set<EventData> eventData, int retryCount) {
    int maxRetryCount = EventProperties.MAX_RETRY_COUNT.getFromConfig();
    // Example with a limit of 3: a failure at count 2 queues count 3, and a failure at count 3
    // stops retrying.
    if(retryCount < maxRetryCount) {
      eventNotifier.notify(getRetryEvent(topic, failedSubscriber, eventData, retryCount));
    } else {
      LOGGER.warn("Event batch of size {}  with {} failed {} times for {} subscriber. Not retrying any more.",
          eventData.size(), topic, maxRetryCount, failedSubscriber.getClass().getSimpleName());
      eventData.forEach(e -> e.setStatus(EventStatus.FAILED_TO_NOTIFY));
    }
  }

  private EventData getRetryEvent(String topic, EventSubscriber failedSubscriber, Set<EventData> eventData, int retryCount) {
    int retryDelay = EventProperties.RETRY_DELAY_IN_MILLIS.getFromConfig();
    LOGGER.warn("Event batch of size {} with {} queued for retry for {} subscribers. Retry count = {}, delay = {}.",
        eventData.size(), topic, failedSubscriber.getClass().getSimpleName(), retryCount, retryDelay);
    // The pre-increment makes the wrapper carry the next count, so the first retry runs with 1 and
    // is counted as a retry.
    EventData retryEvent = new EventRetryData(topic, failedSubscriber, eventData, ++retryCount);
    retryEvent.setType("retry");
    retryEvent.setProducer("system");
    // Spaces each attempt by the configured delay, 5000 ms by default.
    retryEvent.setDelayNotificationInMilliseconds(retryDelay);
    return retryEvent;
  }
}
