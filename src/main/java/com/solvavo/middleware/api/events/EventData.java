package com.solvavo.middleware.api.events;

import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * One event on a topic. Equality is identity: the bus groups events in sets.
 */
public class EventData {

  private String topic;
  private Object data;
  private String type;
  private String producer;
  private volatile EventStatus status = EventStatus.NONE;
  private final long createdTimeInMillis = System.currentTimeMillis();
  private long delayNotificationInMilliseconds;
  private final EventMonitoringData monitoringData = new EventMonitoringData();
  private final transient List<BiConsumer<EventStatus, EventData>> statusObservers = new CopyOnWriteArrayList<>();

  /**
   * Used by Gson, so that an event read from JSON starts as a new one.
   */
  private EventData() {
  }

  public EventData(String topic, Object data) {
    this.topic = topic;
    this.data = data;
  }

  public String getTopic() {
    return topic;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setProducer(String producer) {
    this.producer = producer;
  }

  public EventStatus getStatus() {
    return status;
  }

  /**
   * Tells every status observer, in the order they were added.
   */
  public void setStatus(EventStatus status) {
    this.status = status;
    statusObservers.forEach(observer -> observer.accept(status, this));
  }

  public void addStatusObserver(BiConsumer<EventStatus, EventData> statusObserver) {
    statusObservers.add(statusObserver);
  }

  public void setDelayNotificationInMilliseconds(long delayNotificationInMilliseconds) {
    this.delayNotificationInMilliseconds = delayNotificationInMilliseconds;
  }

  /**
   * True once the notification delay has passed since the event was made.
   */
  public boolean canNotify() {
    return System.currentTimeMillis() - createdTimeInMillis >= delayNotificationInMilliseconds;
  }

  public EventMonitoringData getMonitoringData() {
    return monitoringData;
  }

  public String toJson() {
    return new Gson().toJson(this);
  }
}
