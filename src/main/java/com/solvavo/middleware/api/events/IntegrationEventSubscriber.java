package com.solvavo.middleware.api.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an EventSubscriber class with a no-arg constructor to be created and subscribed to its
 * topics.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntegrationEventSubscriber {

  String[] topics();
}
