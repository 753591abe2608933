/*
 * Object service event whose equality and hash are defined by the service id, object id, operation
 * id and version, so two instances with equal values for all four compare and hash alike.
 */
package com.solvavo.middleware.api.events.impl;

import com.wellato.mobilefabric.util.EqualsHelper;
import com.solvavo.middleware.api.events.ObjectServiceEvent;

public class ObjectServiceAutoEvent extends ObjectServiceEvent {

    public ObjectServiceAutoEvent(String serviceId, String objectId, String operationId, String version) {
        super(serviceId, objectId, operationId, version);
    }

    @Override
    public boolean equals(Object obj) {
       // A non-null pre-check result decides the answer outright; only otherwise is obj cast and
       // its four fields compared pairwise.
       Boolean preCheck = EqualsHelper.preCheckEquals(this, obj);
       if(preCheck != null) return preCheck;
       ObjectServiceAutoEvent other = (ObjectServiceAutoEvent) obj;
       return EqualsHelper.checkEquals(
               true,
               getServiceId(), other.getServiceId(),
               getObjectId(), other.getObjectId(),
               getOperationId(), other.getOperationId(),
               getVersion(), other.getVersion()
       );
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, keeping the equals and hashCode
        // contract.
        return EqualsHelper.buildHashCode(
                getServiceId(),
                getObjectId(),
                getOperationId(),
                getVersion()
        );
    }

}
