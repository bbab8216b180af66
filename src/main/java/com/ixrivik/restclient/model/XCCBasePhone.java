/*
 * Entity subtype that passes oid, object type and common name straight to Entity, leaving the
 * object type to the caller.
 */
package com.ixrivik.restclient.model;

public class XCCBasePhone extends Entity {

    public XCCBasePhone(String oid, IxrivikObjectType objectType, String commonName) {
        super(oid, objectType, commonName);
    }

}
