package com.ixrivik.restclient.model;

/**
 * Core API class, the base class of all the Core API relations that are serializable through the web service.
 *
 * <p/>
 * It defines the minimum fields that need to be set in the subclasses.
 */
public abstract class IxrivikRelation<T extends IxrivikObject> extends IxrivikObject {

    public IxrivikRelation(String oid, IxrivikObjectType objectType) {
        super(oid, objectType);
    }

    /**
     * Returns the object this relation points to.
     */
    public abstract T forward();

}
