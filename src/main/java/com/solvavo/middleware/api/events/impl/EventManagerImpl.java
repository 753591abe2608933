/*
 * Keeps the registry of topic subscribers and, as the queue's processor, delivers each fetched
 * batch to them. Topics are stored lowercased and without one trailing slash, so "Orders/" and
 * "orders" name the same entry. Each batch is grouped by topic, and events whose delay has not
 * passed are put back on the queue. The rest go to the retry subscriber, which calls every exact
 * or descendant-topic subscriber and re-queues failures. Failures return on the retry topic, where
 * the constructor registered that same retry subscriber.
 */
package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventManager;
import com.solvavo.middleware.api.events.EventStatus;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.IntegrationEventSubscriber;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class EventManagerImpl extends EventProcessor<EventData> implements EventManager {

  private static final Logger LOGGER = LogManager.getLogger(EventManagerImpl.class);

  /**
   * Maps a sanitized topic to a concurrent map used as a set of subscribers. The Boolean is true
   * for subscribers created from annotations, and only those are removed by unsubscribeOnDestroy.
   * An inner map that becomes empty is dropped, so no topic key has an empty set.
   */
  private final Map<String, ConcurrentHashMap<EventSubscriber, Boolean>> subscribers;
  private final EventRetrySubscriber retrySubscriber;

  EventManagerImpl(EventNotifierImpl eventNotifier) {
    super(eventNotifier.getEventQueue(), EventProperties.EVENTS_BATCH_FETCH_SIZE.getFromConfig());
    this.subscribers = new ConcurrentHashMap<>();
    this.retrySubscriber = new EventRetrySubscriber(eventNotifier);
    // Registered with the flag false, so unsubscribeOnDestroy never removes it and retry events
    // always find their handler.
    this.subscribe(EventRetryData.RETRY_TOPIC, retrySubscriber);
  }

  @Override
  public void subscribe(String topic, EventSubscriber eventSubscriber) {
    subscribeCore(topic, eventSubscriber, false);
  }

  @Override
  public void unsubscribe(String topic, EventSubscriber eventSubscriber) {
    LOGGER.debug("Unsubscribing event subscriber for topic {}", topic);
    throwIfTopicOrSubscriberIsInvalid(topic, eventSubscriber);
    topic = sanitizeTopic(topic);
    // Returning null from the remapping removes the topic key once its last subscriber is gone. An
    // unknown topic is a no-op.
    subscribers.computeIfPresent(topic, (kTopic, vTopicSubscribers) ->
        unsubscribe(kTopic, eventSubscriber, vTopicSubscribers)
    );
    LOGGER.debug("Unsubscribed event subscriber for topic {}", topic);
  }

  public void subscribe(Set<Class<?>> annotatedEventSubscribers) {
    LOGGER.debug("Subscribing {} subscribers based on the annotation", annotatedEventSubscribers.size());
    annotatedEventSubscribers.forEach(annotatedEventSubscriber -> {
      try {
        // Each class needs a no-arg constructor. Any Throwable is logged and that class is
        // skipped, so one bad class does not stop the rest. A missing annotation surfaces as a
        // NullPointerException caught here.
        EventSubscriber subscriber = (EventSubscriber) annotatedEventSubscriber.getDeclaredConstructor().newInstance();
        IntegrationEventSubscriber annotation = annotatedEventSubscriber.getAnnotation(IntegrationEventSubscriber.class);
        for(String topic : annotation.topics()) {
          // If a later topic is blank, the exception is caught above, but topics already processed
          // for this instance stay subscribed.
          subscribeCore(topic, subscriber, true);
        }
      } catch (Throwable e) {
        LOGGER.error("Unable to instantiate EventSubscriber: {}", annotatedEventSubscriber.getName(), e);
      }
    });
  }

  public void unsubscribeOnDestroy() {
    // Iteration over a ConcurrentHashMap key set is weakly consistent, so subscriptions added
    // concurrently may or may not be visited.
    for (String topic : subscribers.keySet()) {
      LOGGER.debug("Clearing auto-subscriber for topic {}", topic);
      subscribers.computeIfPresent(topic, (kTopic, vTopicSubscribers) ->
          unsubscribeOnDestroy(kTopic, vTopicSubscribers)
      );
    }
  }

  Set<EventSubscriber> getTopicSubscribers(String topic) {
    ConcurrentHashMap<EventSubscriber, Boolean> topicSubscribers = subscribers.get(sanitizeTopic(topic));
    // Matches the exact topic only, not child topics. It returns null for an unknown topic and
    // otherwise a live view that changes with later subscribes.
    return topicSubscribers != null ? topicSubscribers.keySet() : null;
  }

  @Override
  protected void fireEvent(List<EventData> eventBatch, boolean waitForDelay) {

    // Events are collected into per-topic sets, so events that are equal under equals collapse
    // into one delivery.
    Map<String, Set<EventData>> eventGroup = eventBatch.stream()
        .collect(Collectors.groupingBy(EventData::getTopic, Collectors.toSet()));

    for(Map.Entry<String, Set<EventData>> entry : eventGroup.entrySet()) {
      Set<EventData> listToNotify = new HashSet<>();
      for(EventData eventData : entry.getValue()) {
        if(waitForDelay && !eventData.canNotify()) {
          LOGGER.trace("Re-queuing the event {} as it is not time yet.", eventData.getTopic());
          // A rejected re-queue is reported only through the FAILED_TO_QUEUE status. The event is
          // dropped from this round either way.
          if(!getEventQueue().enqueue(eventData)) {
            eventData.setStatus(EventStatus.FAILED_TO_QUEUE);
          }
        } else {
          listToNotify.add(eventData);
        }
      }
      if(!listToNotify.isEmpty()) {
        // Matching subscribers are resolved once per topic group, and the group starts at retry
        // count 0.
        retrySubscriber.fireEventWithRetry(entry.getKey(), getMatchingSubscribers(entry.getKey()), listToNotify, 0);
      }
    }
  }

  /**
   * Example: an event on "Orders/" becomes "orders" and reaches subscribers of "orders" and
   * "orders/eu". A subscriber of "orders/eu" receives parent-topic events, but not the reverse.
   */
  private synchronized Set<EventSubscriber> getMatchingSubscribers(String topic) {

    if(subscribers.isEmpty()) {
      return Collections.emptySet();
    }

    String topicWithoutSlash = sanitizeTopic(topic);
    Set<EventSubscriber> topicSubscribers = getExactMatchingSubscribers(topicWithoutSlash);
    // The appended slash keeps "ordersx" from matching "orders". The LinkedHashSet keeps exact
    // subscribers first and lists a subscriber on several matched topics once.
    String topicWithSlash = topicWithoutSlash + "/";
    addChildSubscribers(topicWithSlash, topicSubscribers);

    LOGGER.trace("Found {} matching subscribers for event {}", topicSubscribers.size(), topic);

    return topicSubscribers;
  }

  private void subscribeCore(String topic, EventSubscriber eventSubscriber, boolean unsubscribeOnDestroy) {
    LOGGER.debug("Subscribing event subscriber for topic {}", topic);
    throwIfTopicOrSubscriberIsInvalid(topic, eventSubscriber);
    topic = sanitizeTopic(topic);
    // compute creates and fills the inner map atomically. Subscribing the same subscriber again
    // keeps one entry and overwrites its flag, so the last call decides whether destroy removes
    // it.
    subscribers.compute(topic, (kTopic, vTopicSubscribers) -> {
      if(vTopicSubscribers == null) {
        vTopicSubscribers = new ConcurrentHashMap<>();
      }
      vTopicSubscribers.put(eventSubscriber, unsubscribeOnDestroy);
      return vTopicSubscribers;
    });
    LOGGER.debug("Subscribed event subscriber for topic {}", topic);
  }

  private Set<EventSubscriber> getExactMatchingSubscribers(String topicWithoutSlash) {
    Set<EventSubscriber> topicSubscribers = new LinkedHashSet<>();
    ConcurrentHashMap<EventSubscriber, Boolean> exactSubscribers = subscribers.get(topicWithoutSlash);
    if(exactSubscribers != null) {
      topicSubscribers.addAll(exactSubscribers.keySet());
    }
    return topicSubscribers;
  }

  private void addChildSubscribers(String topicWithSlash, Set<EventSubscriber> topicSubscribers) {
    for(Map.Entry<String, ConcurrentHashMap<EventSubscriber, Boolean>> subscribedTopic : subscribers.entrySet()) {
      if (subscribedTopic.getKey().startsWith(topicWithSlash)) {
        topicSubscribers.addAll(subscribedTopic.getValue().keySet());
      }
    }
  }

  private static ConcurrentHashMap<EventSubscriber, Boolean> unsubscribe(String topic, EventSubscriber eventSubscriber,
      ConcurrentHashMap<EventSubscriber, Boolean> topicSubscribers) {
    topicSubscribers.remove(eventSubscriber);
    if (topicSubscribers.isEmpty()) {
      LOGGER.debug("Subscriber list empty for topic {}", topic);
      // Null tells computeIfPresent to remove the topic key.
      topicSubscribers = null;
    }
    return topicSubscribers;
  }

  private static ConcurrentHashMap<EventSubscriber, Boolean> unsubscribeOnDestroy(String topic,
      ConcurrentHashMap<EventSubscriber, Boolean> topicSubscribers) {
    for(EventSubscriber eventSubscriber : topicSubscribers.keySet()) {
      // The key-set iteration continues after unsubscribe may have returned null for an emptied
      // map, so the null check stops a NullPointerException on the remaining keys.
      if(topicSubscribers != null && topicSubscribers.get(eventSubscriber)) {
        topicSubscribers = unsubscribe(topic, eventSubscriber, topicSubscribers);
      }
    }
    return topicSubscribers;
  }

  private static String sanitizeTopic(String topic) {
    // Only one trailing slash is removed, so "A/B//" becomes "a/b/". Lowercasing uses the default
    // locale.
    return StringUtils.removeEnd(topic, "/").toLowerCase();
  }

  private static void throwIfTopicOrSubscriberIsInvalid(String topic, EventSubscriber eventSubscriber) {
    // isBlank also rejects whitespace-only topics such as " ".
    if (StringUtils.isBlank(topic)) {
      LOGGER.error("Empty topic.");
      throw new IllegalArgumentException("Topic cannot be null or empty.");
    }
    if (eventSubscriber == null) {
      LOGGER.error("Null event subscriber.");
      throw new IllegalArgumentException("Event subscriber cannot be null.");
    }
  }
}
