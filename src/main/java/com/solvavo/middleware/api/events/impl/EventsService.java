/*
 * Bridges WebSocket sessions to the event system: each text message is parsed as a JSON object
 * whose optional "subscribe", "unsubscribe" and "events" arrays are handled in that order.
 * Subscriptions are tracked per session in a map of inner subscribers, which register themselves
 * with the event manager and push matching events back over the socket. Events sent by the client
 * are converted to EventData and handed to the event notifier. onClose drops every subscription
 * the session still holds, and the map entry with it.
 */
package com.solvavo.middleware.api.events.impl;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.utilities.FabricRuntimeExceptionUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.websocket.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventsService {

    private static final Logger LOGGER = LogManager.getLogger(EventsService.class);
    private static final String UNSUBSCRIBE = "unsubscribe";
    private static final String SUBSCRIBE = "subscribe";
    private static final String EVENTS = "events";

    private final EventController eventController;
    /**
     * One subscriber per session; an entry is created on the first subscribe and removed when its
     * last topic is unsubscribed or the session closes.
     */
    private final Map<Session, SessionEventSubscriber> sessionEventSubscriber = new ConcurrentHashMap<>();

    public EventsService(EventController eventController) {
        this.eventController = eventController;
    }

    public void onMessage(Session session, String messageJson) {
        LOGGER.debug("Inside onMessage for session {} with message: {}", session.getId(), messageJson);
        // Steps are not rolled back on failure, so with {"subscribe":["a",5]} topic "a" stays
        // subscribed before the bad element triggers the error reply.
        try {
            JsonObject message = new JsonParser().parse(messageJson).getAsJsonObject();
            // Subscribe runs before unsubscribe, so {"subscribe":["a"],"unsubscribe":["a"]} ends
            // with "a" unsubscribed and the session's map entry removed.
            processSubscribe(session, message);
            processUnsubscribe(session, message);
            processEvents(message);
        } catch (Exception e) {
            LOGGER.warn("Error occurred in onMessage for events", e);
            try {
                session.getBasicRemote().sendText("Bad request. Reason: " + e.getMessage());
            } catch (IOException ioe) {
                LOGGER.warn("Exception occurred while sending error response to client.", ioe);
            }
        }
    }

    public void onClose(Session session) {
        LOGGER.debug("Inside onClose method for session {}", session.getId());
        // A session that never subscribed has no entry, so closing it does nothing.
        SessionEventSubscriber eventSubscriber = sessionEventSubscriber.get(session);
        if (eventSubscriber != null) {
            eventSubscriber.unsubscribeAll();
            sessionEventSubscriber.remove(session);
        }
    }

    /**
     * Each array element must be a JSON object; it is mapped to EventData by Gson and passed to
     * the notifier one by one, in array order.
     */
    public void processEvents(JsonObject message) {
        if (message.has(EVENTS)) {
            LOGGER.debug("Message has events key.");
            JsonArray events = message.get(EVENTS).getAsJsonArray();
            for (int i = 0; i < events.size(); i++) {
                eventController.getEventNotifier().notify(toEventData(events.get(i).getAsJsonObject()));
            }
        }
    }

    /**
     * Returns null when the session currently holds no subscriptions.
     */
    SessionEventSubscriber getSubscriberForSession(Session session) {
        return sessionEventSubscriber.get(session);
    }

    private static EventData toEventData(JsonObject eventDataJson) {
        return new Gson().fromJson(eventDataJson, EventData.class);
    }

    private void processUnsubscribe(Session session, JsonObject message) {
        if (message.has(UNSUBSCRIBE)) {
            LOGGER.debug("Message has unsubscribe key.");
            JsonArray topics = message.get(UNSUBSCRIBE).getAsJsonArray();
            SessionEventSubscriber eventSubscriber = sessionEventSubscriber.get(session);
            // Unsubscribing from a session with no subscriber is silently ignored.
            if (eventSubscriber != null) {
                for (int i = 0; i < topics.size(); i++) {
                    eventSubscriber.unsubscribe(topics.get(i).getAsString());
                }
                if (!eventSubscriber.isSubscribedToAnyTopic()) {
                    sessionEventSubscriber.remove(session);
                }
            }
        }
    }

    private void processSubscribe(Session session, JsonObject message) {
        if (message.has(SUBSCRIBE)) {
            LOGGER.debug("Message has subscribe key.");
            SessionEventSubscriber eventSubscriber;
            // Reuses the existing subscriber so a session's topics accumulate across messages.
            if (sessionEventSubscriber.get(session) != null) {
                eventSubscriber = sessionEventSubscriber.get(session);
            } else {
                eventSubscriber = new SessionEventSubscriber(session);
                sessionEventSubscriber.put(session, eventSubscriber);
            }
            JsonArray topics = message.get(SUBSCRIBE).getAsJsonArray();
            for (int i = 0; i < topics.size(); i++) {
                eventSubscriber.subscribe(topics.get(i).getAsString());
            }
        }
    }

    /**
     * Inner class, so it reaches the enclosing service's eventController; it acts as the
     * EventSubscriber registered with the event manager for each of its topics.
     */
    private class SessionEventSubscriber implements EventSubscriber {

        private final Session session;
        /**
         * Copy-on-write set, so unsubscribeAll can iterate while other calls change the topics.
         */
        private final Set<String> topics = new CopyOnWriteArraySet<>();

        SessionEventSubscriber(Session session) {
            this.session = session;
        }

        public void subscribe(String topic) {
            // The contains check keeps a repeated topic from registering this subscriber with the
            // event manager twice.
            if (!topics.contains(topic)) {
                eventController.getEventManager().subscribe(topic, this);
                topics.add(topic);
            }
        }

        public void unsubscribe(String topic) {
            // Unlike subscribe, this calls the manager even for a topic this subscriber does not
            // hold.
            eventController.getEventManager().unsubscribe(topic, this);
            topics.remove(topic);
        }

        public void unsubscribeAll() {
            topics.forEach(topic -> eventController.getEventManager().unsubscribe(topic, this));
            topics.clear();
        }

        public boolean isSubscribedToAnyTopic() {
            return !topics.isEmpty();
        }

        public void onEvent(EventData eventData) {
            LOGGER.debug("Notifying about event {} to session {}", eventData.getTopic(), session.getId());
            try {
                // Events for a closed session are logged and dropped instead of sent.
                if (session.isOpen()) {
                    session.getBasicRemote().sendText(eventData.toJson());
                } else {
                    LOGGER.warn("Unable to send notification as session was closed for {}", session.getId());
                }
            } catch (IOException e) {
                // A send failure is converted into a runtime exception tagged
                // CLIENT_EVENTS_SUBSCRIBER_ERROR.
                FabricRuntimeExceptionUtil.throwFabricRuntimeException(Opstatus.CLIENT_EVENTS_SUBSCRIBER_ERROR, e);
            }
        }

    }

}
