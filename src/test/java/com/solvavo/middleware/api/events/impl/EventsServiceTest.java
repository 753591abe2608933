/*
 * Drives EventsService directly with mocked WebSocket sessions, checking that JSON subscribe
 * messages register a session on topics and that published events reach it as JSON text.
 */
package com.solvavo.middleware.api.events.impl;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class EventsServiceTest {

  private final RemoteEndpoint.Basic remote = mock(RemoteEndpoint.Basic.class);
  private final Session session = mock(Session.class);
  private final EventController controller = new EventController(1);
  private final EventsService service = new EventsService(controller);

  EventsServiceTest() {
    // Replies to the session go through this mocked basic remote, which the tests verify.
    when(session.getBasicRemote()).thenReturn(remote);
    when(session.isOpen()).thenReturn(true);
  }

  @Test
  void subscribedSessionReceivesEventsPublishedOnItsTopicOrAbove() throws Exception {
    service.onMessage(session, "{\"subscribe\":[\"orders/new\"]}");
    // Published from a different session on the parent topic; delivery runs on the controller's
    // consumer thread, hence the verify with a timeout.
    service.onMessage(mock(Session.class), "{\"events\":[{\"topic\":\"orders\",\"data\":{\"id\":1}}]}");

    ArgumentCaptor<String> json = ArgumentCaptor.forClass(String.class);
    verify(remote, timeout(5000)).sendText(json.capture());
    assertTrue(json.getValue().contains("\"topic\":\"orders\""));
    assertTrue(json.getValue().contains("\"id\":1"));
  }

  @Test
  void blankTopicIsABadRequestAndAClosedSessionIsUnsubscribed() throws Exception {
    service.onMessage(session, "{\"subscribe\":[\" \"]}");
    verify(remote).sendText(startsWith("Bad request. Reason: "));

    service.onMessage(session, "{\"subscribe\":[\"orders/new\"]}");
    service.onClose(session);
    // Closing the session drops its subscription, and with no subscriber left the topic entry is
    // gone.
    assertNull(((EventManagerImpl) controller.getEventManager()).getTopicSubscribers("orders/new"));
  }
}
