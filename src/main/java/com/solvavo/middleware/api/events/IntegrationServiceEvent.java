/*
 * Subscriber that forwards each event it receives, one at a time, to ServiceRuntime.invoke with
 * its fixed service, operation and version.
 */
package com.solvavo.middleware.api.events;

import com.solvavo.middleware.runtime.ServiceRuntime;

/**
 * Runs an integration service operation with each event it receives.
 */
public class IntegrationServiceEvent implements EventSubscriber {

  private final String serviceId;
  private final String operationId;
  private final String version;

  public IntegrationServiceEvent(String serviceId, String operationId, String version) {
    this.serviceId = serviceId;
    this.operationId = operationId;
    this.version = version;
  }

  public String getServiceId() {
    return serviceId;
  }

  public String getOperationId() {
    return operationId;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public void onEvent(EventData eventData) {
    // A null object id makes the runtime run an integration service rather than an object service.
    ServiceRuntime.invoke(serviceId, null, operationId, version, eventData);
  }
}
