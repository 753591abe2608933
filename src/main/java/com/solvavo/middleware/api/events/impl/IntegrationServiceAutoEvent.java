/*
 * Integration service event whose equality and hash are defined by the service id, operation id
 * and version, so equal triples compare and hash alike.
 */
package com.solvavo.middleware.api.events.impl;

import com.wellato.mobilefabric.util.EqualsHelper;
import com.solvavo.middleware.api.events.IntegrationServiceEvent;

public class IntegrationServiceAutoEvent extends IntegrationServiceEvent {

    public IntegrationServiceAutoEvent(String serviceId, String operationId, String version) {
        super(serviceId, operationId, version);
    }

    @Override
    public boolean equals(Object obj) {
        // A non-null pre-check result decides the answer outright; only otherwise is obj cast and
        // compared field by field.
        Boolean preCheck = EqualsHelper.preCheckEquals(this, obj);
        if (preCheck != null) return preCheck;
        IntegrationServiceAutoEvent other = (IntegrationServiceAutoEvent) obj;
        return EqualsHelper.checkEquals(
                true,
                getServiceId(), other.getServiceId(),
                getOperationId(), other.getOperationId(),
                getVersion(), other.getVersion()
        );
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the equals and hashCode
        // contract.
        return EqualsHelper.buildHashCode(
                getServiceId(),
                getOperationId(),
                getVersion()
        );
    }

}
