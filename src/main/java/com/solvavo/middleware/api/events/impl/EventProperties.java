/*
 * Declares the event system's configuration properties, each with a default. It also declares
 * string constants shared by event code, such as the topic separator. The constructor is private,
 * so these static fields are the only instances.
 */
package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.config.ConfigProperty;

public final class EventProperties<T extends Comparable<T>> extends ConfigProperty<T> {

  /**
   * Sizes the singleton controller's consumer pool, 2 by default.
   */
  public static final EventProperties<Integer> CONSUMERS_THREAD_COUNT = new EventProperties<>("KONY_SERVER_EVENTS_CONSUMERS_THREAD_COUNT", Integer.class, 2);
  public static final EventProperties<Integer> MAX_CAPACITY = new EventProperties<>("KONY_SERVER_EVENTS_MAX_CAPACITY", Integer.class, 120_000);
  /**
   * Passed by the manager to its processor as the batch size.
   */
  public static final EventProperties<Integer> EVENTS_BATCH_FETCH_SIZE = new EventProperties<>("KONY_SERVER_EVENTS_BATCH_FETCH_SIZE", Integer.class, 1_000);
  public static final EventProperties<Integer> RETRY_DELAY_IN_MILLIS = new EventProperties<>("KONY_SERVER_EVENTS_RETRY_DELAY_IN_MILLIS", Integer.class, 5_000);
  /**
   * Counts retries, not attempts. With the default 3, a failing batch is tried at retry counts 0,
   * 1, 2 and 3, four times in all, and then marked FAILED_TO_NOTIFY.
   */
  public static final EventProperties<Integer> MAX_RETRY_COUNT = new EventProperties<>("KONY_SERVER_EVENTS_MAX_RETRY_COUNT", Integer.class, 3);

  public static final String REQUEST_EVENT_TOPICS = "request.event.topics";
  public static final String RESPONSE_EVENT_TOPICS = "response.event.topics";
  public static final String BIND_EVENT_TOPICS = "bind.event.topics";
  /**
   * Passed to String.split, which reads it as a regular expression, and ";" matches itself there.
   */
  public static final String EVENT_TOPICS_SEPARATOR = ";";
  public static final String SERVICE_ID = "serviceId";
  public static final String OBJECT_ID = "objectId";
  public static final String OPERATION_ID = "operationId";
  public static final String SERVICE_VERSION = "serviceVersion";
  public static final String HEADERS = "headers";
  public static final String QUERY_PARAMS = "queryParams";
  public static final String REQUEST_URL = "requestUrl";
  public static final String EVENT_TYPE = "event_type";
  public static final String EVENT_SOURCE = "event_source";
  public static final String APP_NAME = "app_name";
  public static final String SUBSCRIBERS_COUNT = "subscribers_count";
  public static final String SUBSCRIBERS_ERROR_COUNT = "subscribers_error_count";
  public static final String DEFAULT_EVENT_TYPE = "Custom";

  private EventProperties(String name, Class<T> type, T defaultValue) {
    super(name, type, defaultValue);
  }
}
