/*
 * Subscriber that forwards each event it receives to ServiceRuntime.invoke with its fixed service,
 * object, operation and version; batches reach it event by event through the default onEvent(Set).
 */
package com.solvavo.middleware.api.events;

import com.solvavo.middleware.runtime.ServiceRuntime;

/**
 * Runs an object service operation with each event it receives.
 */
public class ObjectServiceEvent implements EventSubscriber {

  private final String serviceId;
  private final String objectId;
  private final String operationId;
  private final String version;

  public ObjectServiceEvent(String serviceId, String objectId, String operationId, String version) {
    this.serviceId = serviceId;
    this.objectId = objectId;
    this.operationId = operationId;
    this.version = version;
  }

  public String getServiceId() {
    return serviceId;
  }

  public String getObjectId() {
    return objectId;
  }

  public String getOperationId() {
    return operationId;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public void onEvent(EventData eventData) {
    // A non-null objectId is what makes the runtime treat this as an object service call.
    ServiceRuntime.invoke(serviceId, objectId, operationId, version, eventData);
  }
}
