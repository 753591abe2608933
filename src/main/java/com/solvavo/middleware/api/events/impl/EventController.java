package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventManager;
import com.solvavo.middleware.api.events.EventNotifier;
import com.solvavo.middleware.api.events.EventStatus;
import com.solvavo.middleware.api.events.EventSubscriber;

import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

public final class EventController extends EventExecutor<EventData> {

  private final EventQueue<EventData> eventQueue;
  private final EventNotifierImpl eventNotifier;
  private final EventManagerImpl eventManager;
  /**
   * Volatile so that consumer threads calling onStatusChange see the latest chain. It starts as a
   * no-op, so andThen always has something to extend.
   */
  private volatile BiConsumer<EventStatus, EventData> eventMonitoringObserver;

  private static final EventController INSTANCE = new EventController(EventProperties.CONSUMERS_THREAD_COUNT.getFromConfig());

  public static EventController getInstance() {
    return INSTANCE;
  }

  public void subscribe(Set<Class<?>> annotatedEventSubscribers) {
    eventManager.subscribe(annotatedEventSubscribers);
  }

  public void unsubscribeOnDestroy() {
    eventManager.unsubscribeOnDestroy();
  }

  public void bindService(String topics, String serviceId, String objectId, String operationId, String version) {
    // Bind adds a subscriber built from these ids to each listed topic with the flag false, so
    // unsubscribeOnDestroy leaves it in place.
    bindOrUnbindService(topics, serviceId, objectId, operationId, version, eventManager::subscribe);
  }

  public void unbindService(String topics, String serviceId, String objectId, String operationId, String version) {
    // A fresh subscriber is built here. It removes an earlier binding only when the auto-event
    // subscriber types compare equal under equals and hashCode, because removal is a map-key
    // lookup.
    bindOrUnbindService(topics, serviceId, objectId, operationId, version, eventManager::unsubscribe);
  }

  public EventNotifier getEventNotifier() {
    return eventNotifier;
  }

  public EventManager getEventManager() {
    return eventManager;
  }

  public synchronized void addEventMonitoringObserver(BiConsumer<EventStatus, EventData> statusMonitoringObserver) {
    // Observers run in registration order after the initial no-op. The method is synchronized so
    // two concurrent registrations cannot read the same chain and lose one of them.
    eventMonitoringObserver = eventMonitoringObserver.andThen(statusMonitoringObserver);
  }

  public EventController(int consumersCount) {
    super(consumersCount, "KONY-SERVER-EVENTS-CONSUMER-THREAD-POOL-");
    this.eventMonitoringObserver = (e, d) -> {
      //no-op
    };
    this.eventQueue = new EventQueue<>();
    this.eventNotifier = new EventNotifierImpl(eventQueue, this::onStatusChange);
    this.eventManager = new EventManagerImpl(eventNotifier);
    // start is called only after every field is assigned, because getEventProcessor returns
    // eventManager and the notifier already holds the queue.
    start();
  }

  @Override
  protected EventProcessor<EventData> getEventProcessor() {
    return eventManager;
  }

  private void bindOrUnbindService(String topics, String serviceId, String objectId, String operationId, String version, BiConsumer<String, EventSubscriber> consumer) {
    EventSubscriber autoEventSubscriber = getAutoEventSubscriber(serviceId, objectId, operationId, version);
    // The same subscriber instance goes to every topic. split drops trailing empty pieces, so
    // "orders;" gives one topic, but "a;;b" gives a blank middle topic. The manager rejects that
    // blank topic with IllegalArgumentException after "a" has already been applied.
    for(String topic : topics.split(EventProperties.EVENT_TOPICS_SEPARATOR)) {
      consumer.accept(topic, autoEventSubscriber);
    }
  }

  private EventSubscriber getAutoEventSubscriber(String serviceId, String objectId, String operationId, String version) {
    // A null, empty or whitespace-only objectId selects the integration-service variant, and any
    // other value selects the object-service variant.
    return StringUtils.isBlank(objectId) ?
        new IntegrationServiceAutoEvent(serviceId, operationId, version) :
        new ObjectServiceAutoEvent(serviceId, objectId, operationId, version);
  }

  private void onStatusChange(EventStatus eventStatus, EventData eventData) {
    eventMonitoringObserver.accept(eventStatus, eventData);
  }
}
