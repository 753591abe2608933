package com.solvavo.middleware.exceptions;

/**
 * Status codes carried by the middleware's runtime exceptions.
 */
public enum Opstatus {
  CLIENT_EVENTS_SUBSCRIBER_ERROR
}
