/*
 * Exercises the event bus end to end through EventController: topic matching, subscription
 * bookkeeping, annotated subscribers, status observers, retries and queue refusals. Tests that
 * build the controller with 0 deliver by calling processBatch on its processor themselves, so each
 * step runs on the test thread; tests that pass 1 publish and then wait on a latch from latchOn
 * for the status that ends the event's delivery. Settings are JVM system properties, set before
 * the controller is built and cleared after each test.
 */
package com.solvavo.middleware.api.events.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventStatus;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.EventSubscriberException;
import com.solvavo.middleware.api.events.IntegrationEventSubscriber;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EventControllerTest {

  /**
   * System properties are shared by the whole JVM, so each setting is removed after every test and
   * the next controller falls back to the environment or the default.
   */
  @AfterEach
  void clearSettings() {
    List.of(EventProperties.MAX_CAPACITY, EventProperties.MAX_RETRY_COUNT, EventProperties.RETRY_DELAY_IN_MILLIS)
        .forEach(property -> System.clearProperty(property.getName()));
  }

  @Test
  void publishReachesSubscribersOfTheTopicAndOfNestedTopicsOnly() throws InterruptedException {
    EventController controller = new EventController(1);
    List<String> received = new CopyOnWriteArrayList<>();
    controller.getEventManager().subscribe("orders", e -> received.add("orders"));
    controller.getEventManager().subscribe("Orders/New/", e -> received.add("orders/new"));
    controller.getEventManager().subscribe("ordersx", e -> received.add("ordersx"));
    // The upper-case topic with a trailing slash must match the lower-case subscriptions, and
    // "ordersx" must not count as nested under "orders" although it shares the prefix.
    EventData event = new EventData("ORDERS/", "id-1");
    CountDownLatch processed = latchOn(controller, event, EventStatus.PROCESSED);

    controller.getEventNotifier().notify(event);

    assertTrue(processed.await(5, TimeUnit.SECONDS));
    assertEquals(Set.of("orders", "orders/new"), Set.copyOf(received));
    // The set check names who received the event; the size check adds that each of the two got it
    // once.
    assertEquals(2, received.size());
  }

  @Test
  void subscribeAndUnsubscribeRefusingBlankTopicsAndNullSubscribers() {
    EventManagerImpl manager = (EventManagerImpl) new EventController(0).getEventManager();
    EventSubscriber subscriber = e -> { };

    manager.subscribe("a/b", subscriber);
    // Lookup by a differently cased topic with a trailing slash finds the same entry as "a/b".
    assertEquals(Set.of(subscriber), manager.getTopicSubscribers("A/B/"));
    manager.unsubscribe("a/b", subscriber);
    // Removing the last subscriber drops the topic entry itself, so the lookup gives null rather
    // than an empty set.
    assertNull(manager.getTopicSubscribers("a/b"));

    // A blank topic and a null subscriber are both refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> manager.subscribe(" ", subscriber));
    assertThrows(IllegalArgumentException.class, () -> manager.unsubscribe("a/b", null));
  }

  @Test
  void subscriberLeavingWhileTheBatchIsMatchedStopsNoDelivery() throws InterruptedException {
    EventController controller = new EventController(0);
    EventManagerImpl manager = (EventManagerImpl) controller.getEventManager();
    EventSubscriber removed = e -> { };
    AtomicBoolean matching = new AtomicBoolean();
    List<EventData> received = new CopyOnWriteArrayList<>();
    // Both topics share a hash bin, so the map's iterator already holds "race/removed" when the
    // other subscriber is matched, which is when "race/removed" loses its last subscriber.
    manager.subscribe("race/remains", new EventSubscriber() {
      public void onEvent(EventData eventData) {
        received.add(eventData);
      }

      // The first hash call after matching is set removes the other subscriber while the batch is
      // still being matched.
      public int hashCode() {
        if (matching.getAndSet(false)) {
          manager.unsubscribe("race/removed", removed);
        }
        return super.hashCode();
      }
    });
    manager.subscribe("race/removed", removed);
    EventData event = new EventData("race", null);
    controller.getEventNotifier().notify(event);

    // Armed only after both subscriptions, so the hash calls made while subscribing do not trigger
    // the removal.
    matching.set(true);
    controller.getEventProcessor().processBatch();

    // processBatch must finish without an exception from the concurrent removal and still reach
    // the remaining subscriber once.
    assertEquals(List.of(event), received);
  }

  /**
   * Public with a public no-arg constructor, so the controller can create it from its class.
   */
  @IntegrationEventSubscriber(topics = {"annotated/a", "annotated/b"})
  public static class AnnotatedSubscriber implements EventSubscriber {
    public void onEvent(EventData eventData) {
    }
  }

  @IntegrationEventSubscriber(topics = "annotated/a")
  public static class BrokenSubscriber implements EventSubscriber {
    /**
     * Fails on creation, to show that one subscriber that cannot be built does not stop the others
     * in the same set.
     */
    public BrokenSubscriber() {
      throw new IllegalStateException("cannot start");
    }

    public void onEvent(EventData eventData) {
    }
  }

  @Test
  void annotatedSubscribersSubscribeAndAreRemovedOnDestroyWhileOthersStay() {
    EventController controller = new EventController(0);
    EventManagerImpl manager = (EventManagerImpl) controller.getEventManager();
    EventSubscriber plain = e -> { };
    manager.subscribe("annotated/a", plain);

    // Set.of has no fixed order, so the broken class may be tried before or after the working one;
    // either way the working one must end up on both topics.
    controller.subscribe(Set.of(BrokenSubscriber.class, AnnotatedSubscriber.class));
    assertEquals(2, manager.getTopicSubscribers("annotated/a").size());
    assertTrue(manager.getTopicSubscribers("annotated/b").iterator().next() instanceof AnnotatedSubscriber);

    // Only subscribers created from the annotation are removed; the plain one added by hand stays,
    // and annotated/b, left empty, disappears.
    controller.unsubscribeOnDestroy();
    assertEquals(Set.of(plain), manager.getTopicSubscribers("annotated/a"));
    assertNull(manager.getTopicSubscribers("annotated/b"));
  }

  @Test
  void monitoringObserversSeeEachStatusInTheOrderTheyWereAdded() throws InterruptedException {
    EventController controller = new EventController(1);
    EventData event = new EventData("monitored", null);
    List<String> seen = new CopyOnWriteArrayList<>();
    controller.addEventMonitoringObserver((status, e) -> seen.add("first " + status));
    controller.addEventMonitoringObserver((status, e) -> seen.add("second " + status));
    CountDownLatch processed = latchOn(controller, event, EventStatus.PROCESSED);

    controller.getEventNotifier().notify(event);

    assertTrue(processed.await(5, TimeUnit.SECONDS));
    // For each status both observers run, first before second, and the statuses come as WAITING,
    // PROCESSING, PROCESSED with none in between.
    assertEquals(List.of("first WAITING", "second WAITING", "first PROCESSING", "second PROCESSING",
        "first PROCESSED", "second PROCESSED"), seen);
  }

  @Test
  void failingSubscriberAloneGetsTheEventAgainAfterTheDelayUntilTheRetriesRunOut() throws InterruptedException {
    // Two retries after the first attempt, 30 ms apart, so the failing subscriber is called three
    // times.
    System.setProperty(EventProperties.MAX_RETRY_COUNT.getName(), "2");
    System.setProperty(EventProperties.RETRY_DELAY_IN_MILLIS.getName(), "30");
    EventController controller = new EventController(1);
    AtomicInteger failingCalls = new AtomicInteger();
    AtomicInteger steadyCalls = new AtomicInteger();
    controller.getEventManager().subscribe("retried", e -> {
      failingCalls.incrementAndGet();
      throw new IllegalStateException("subscriber down");
    });
    // The working subscriber on the same topic is not called again when the other one is retried.
    controller.getEventManager().subscribe("retried", e -> steadyCalls.incrementAndGet());
    EventData event = new EventData("retried", null);
    CountDownLatch failed = latchOn(controller, event, EventStatus.FAILED_TO_NOTIFY);
    long start = System.currentTimeMillis();

    controller.getEventNotifier().notify(event);

    assertTrue(failed.await(5, TimeUnit.SECONDS));
    // Two delays of 30 ms must have passed before the event is given up.
    assertTrue(System.currentTimeMillis() - start >= 60);
    assertEquals(3, failingCalls.get());
    assertEquals(1, steadyCalls.get());
    // Subscriber count is one first delivery per subscriber, 2 here; retry count is the 2 extra
    // deliveries to the failing one.
    assertEquals(2, event.getMonitoringData().getSubscriberCount());
    assertEquals(2, event.getMonitoringData().getSubscriberRetryCount());
  }

  @Test
  void subscriberExceptionRetriesOnlyTheEventsItNames() throws InterruptedException {
    // One retry with no delay, so two processBatch calls cover the first delivery and its only
    // retry.
    System.setProperty(EventProperties.MAX_RETRY_COUNT.getName(), "1");
    System.setProperty(EventProperties.RETRY_DELAY_IN_MILLIS.getName(), "0");
    EventController controller = new EventController(0);
    EventData good = new EventData("batch", "good");
    EventData bad = new EventData("batch", "bad");
    List<Set<EventData>> batches = new CopyOnWriteArrayList<>();
    controller.getEventManager().subscribe("batch", new EventSubscriber() {
      public void onEvent(EventData eventData) {
      }

      public void onEvent(Set<EventData> eventData) {
        batches.add(Set.copyOf(eventData));
        // Names only bad, so good counts as delivered and only bad goes to the retry.
        throw new EventSubscriberException("bad event", Set.of(bad));
      }
    });
    // Both are queued before any processing, so the first processBatch takes them as one batch.
    controller.getEventNotifier().notify(good);
    controller.getEventNotifier().notify(bad);

    controller.getEventProcessor().processBatch();
    controller.getEventProcessor().processBatch();

    assertEquals(List.of(Set.of(good, bad), Set.of(bad)), batches);
    assertEquals(EventStatus.PROCESSED, good.getStatus());
    // bad failed its single retry too, which uses up the MAX_RETRY_COUNT of 1.
    assertEquals(EventStatus.FAILED_TO_NOTIFY, bad.getStatus());
  }

  @Test
  void eventBeyondTheQueueCapacityFailsToQueue() {
    // A capacity of 1 and no processing, so the first event fills the queue and stays WAITING.
    System.setProperty(EventProperties.MAX_CAPACITY.getName(), "1");
    EventController controller = new EventController(0);
    EventData queued = new EventData("full", null);
    EventData refused = new EventData("full", null);

    controller.getEventNotifier().notify(queued);
    controller.getEventNotifier().notify(refused);

    assertEquals(EventStatus.WAITING, queued.getStatus());
    // The full queue refuses the second one at once, and notify reports this through the status
    // rather than an exception.
    assertEquals(EventStatus.FAILED_TO_QUEUE, refused.getStatus());
  }

  @Test
  void eventWithoutTopicFailsToQueueAndTheRestOfItsBatchIsDelivered() throws InterruptedException {
    EventController controller = new EventController(0);
    // A null topic cannot be matched; it is marked FAILED_TO_QUEUE without keeping the other event
    // of the same batch from being delivered.
    EventData withoutTopic = new EventData(null, 1);
    EventData event = new EventData("kept", 2);
    controller.getEventNotifier().notify(withoutTopic);
    controller.getEventNotifier().notify(event);

    controller.getEventProcessor().processBatch();

    assertEquals(EventStatus.FAILED_TO_QUEUE, withoutTopic.getStatus());
    assertEquals(EventStatus.PROCESSED, event.getStatus());
  }

  @Test
  void eventNotYetDueThatTheFullQueueRefusesFailsToQueue() throws InterruptedException {
    // Capacity 2: the delayed and the due event fill the queue, processBatch empties it, and the
    // due subscriber's two fillers take both places back.
    System.setProperty(EventProperties.MAX_CAPACITY.getName(), "2");
    EventController controller = new EventController(0);
    EventData delayed = new EventData("delayed", null);
    // Far longer than the test runs, so the event is not due and the processor tries to put it
    // back in the queue.
    delayed.setDelayNotificationInMilliseconds(60_000);
    // "due" is grouped before "delayed", so its subscriber fills the queue before the requeue.
    controller.getEventManager().subscribe("due", e -> {
      controller.getEventNotifier().notify("filler", 1);
      controller.getEventNotifier().notify("filler", 2);
    });
    controller.getEventNotifier().notify(delayed);
    controller.getEventNotifier().notify("due", null);

    controller.getEventProcessor().processBatch();

    // The requeue is refused because the fillers hold the room, so the event is marked
    // FAILED_TO_QUEUE.
    assertEquals(EventStatus.FAILED_TO_QUEUE, delayed.getStatus());
  }

  /**
   * Counts down once when the given instance, compared by identity, reaches the given status; call
   * it before notify so the status cannot pass unseen.
   */
  static CountDownLatch latchOn(EventController controller, EventData event, EventStatus status) {
    CountDownLatch latch = new CountDownLatch(1);
    controller.addEventMonitoringObserver((s, e) -> {
      if (e == event && s == status) {
        latch.countDown();
      }
    });
    return latch;
  }
}
