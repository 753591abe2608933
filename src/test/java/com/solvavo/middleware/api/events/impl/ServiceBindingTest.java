/*
 * Checks that bindService and unbindService place and remove auto-event subscribers that run a
 * service operation for events on their topics.
 */
package com.solvavo.middleware.api.events.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventStatus;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ServiceBindingTest {

  @Test
  void bindPutsOneAutoEventUnderEachTopicAndUnbindWithEqualValuesRemovesIt() {
    EventController controller = new EventController(0);
    EventManagerImpl manager = (EventManagerImpl) controller.getEventManager();

    // Topics are split on ';', and an empty object id binds an integration operation while a
    // non-empty one binds an object operation.
    controller.bindService("a;b", "orders", "", "create", "1.0");
    controller.bindService("c", "orders", "order", "create", "1.0");
    assertEquals(Set.of(new IntegrationServiceAutoEvent("orders", "create", "1.0")), manager.getTopicSubscribers("a"));
    // One subscriber instance serves every topic of a single bind call.
    assertSame(manager.getTopicSubscribers("a").iterator().next(), manager.getTopicSubscribers("b").iterator().next());
    assertEquals(Set.of(new ObjectServiceAutoEvent("orders", "order", "create", "1.0")), manager.getTopicSubscribers("c"));

    // Unbinding matches on equal values, so a different version leaves the binding in place.
    controller.unbindService("c", "orders", "order", "create", "2.0");
    assertEquals(1, manager.getTopicSubscribers("c").size());
    // A null object id unbinds what was bound with an empty one.
    controller.unbindService("a;b", "orders", null, "create", "1.0");
    controller.unbindService("c", "orders", "order", "create", "1.0");
    assertNull(manager.getTopicSubscribers("a"));
    assertNull(manager.getTopicSubscribers("b"));
    assertNull(manager.getTopicSubscribers("c"));

    // An empty topic between separators is refused.
    assertThrows(IllegalArgumentException.class, () -> controller.bindService("a;;b", "orders", "", "create", "1.0"));
  }

  @Test
  void eventOnABoundTopicRunsTheBoundOperation() throws InterruptedException {
    EventController controller = new EventController(1);
    controller.bindService("bound", "orders", "order", "create", "1.0");
    EventData event = new EventData("bound", "payload");
    CountDownLatch processed = EventControllerTest.latchOn(controller, event, EventStatus.PROCESSED);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // ServiceRuntime reports each call on standard output, so it is captured here and restored in
    // finally even if the wait fails.
    System.setOut(new PrintStream(printed, true));
    try {
      controller.getEventNotifier().notify(event);
      assertTrue(processed.await(5, TimeUnit.SECONDS));
    } finally {
      System.setOut(out);
    }
    // The printed line shows the object service branch, taken because the object id is not null,
    // and the event's topic.
    assertTrue(printed.toString().contains("object service orders object order operation create version 1.0: topic bound"));
  }
}
