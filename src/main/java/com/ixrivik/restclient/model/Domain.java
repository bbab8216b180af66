/*
 * An entity whose object type defaults to Domain unless the second constructor supplies another
 * one.
 */
package com.ixrivik.restclient.model;

public class Domain extends Entity {
    public Domain(String oid, String name) {
        super(oid, IxrivikObjectType.Domain, name);
    }

    @SuppressWarnings("unused")
    public Domain(String oid, IxrivikObjectType objectType, String name) {
        super(oid, objectType, name);
    }
}
