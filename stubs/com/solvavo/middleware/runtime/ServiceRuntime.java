package com.solvavo.middleware.runtime;

import com.solvavo.middleware.api.events.EventData;

/**
 * Stand-in for the middleware server's service runtime, the host that runs integration and object
 * service operations and is not part of this project. It only prints one line per call.
 */
public final class ServiceRuntime {

  private ServiceRuntime() {
  }

  /**
   * Runs an operation with an event: an integration service when objectId is null, else an object
   * service.
   */
  public static void invoke(String serviceId, String objectId, String operationId, String version, EventData eventData) {
    System.out.printf("%s service %s object %s operation %s version %s: topic %s event %s%n",
        objectId == null ? "integration" : "object", serviceId, objectId, operationId, version,
        eventData.getTopic(), eventData.toJson());
  }
}
