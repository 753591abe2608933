package com.solvavo.middleware.api.events;

/**
 * The life of an event: NONE until it is notified, then WAITING in the queue, PROCESSING while
 * delivered, and PROCESSED, RETRYING, FAILED_TO_QUEUE or FAILED_TO_NOTIFY.
 */
public enum EventStatus {
  NONE,
  WAITING,
  PROCESSING,
  PROCESSED,
  RETRYING,
  FAILED_TO_QUEUE,
  FAILED_TO_NOTIFY
}
