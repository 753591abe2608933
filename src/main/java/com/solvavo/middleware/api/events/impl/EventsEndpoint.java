/*
 * Routes each WebSocket message and close on /events to one shared EventsService.
 */
package com.solvavo.middleware.api.events.impl;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * The WebSocket start of EventsService: one service over the process-wide EventController.
 */
@ServerEndpoint("/events")
public class EventsEndpoint {

  /**
   * Static because the container creates a new endpoint instance per connection, while all
   * connections must share one service and its subscriptions.
   */
  private static final EventsService EVENTS_SERVICE = new EventsService(EventController.getInstance());

  @OnMessage
  public void onMessage(Session session, String messageJson) {
    EVENTS_SERVICE.onMessage(session, messageJson);
  }

  @OnClose
  public void onClose(Session session) {
    EVENTS_SERVICE.onClose(session);
  }
}
