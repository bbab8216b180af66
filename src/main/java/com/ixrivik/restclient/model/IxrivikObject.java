/*
 * Base model for objects exchanged with the web service: each one carries an oid, an object type
 * and a change type, and Gson reads and writes the oid under the JSON key "oid". The constructors
 * and setChangeType pass their inputs through Conversions helpers, with the class defaults as
 * fallbacks. subtype changes the type only along is_a. isNewObject, isSameIxrivikObject and
 * hashCode look at the oid alone, while equals also compares type and change type.
 */
package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;
import com.ixrivik.restclient.core.Conversions;
import com.ixrivik.restclient.util.Objects;

import java.io.Serializable;

/**
 * Core API class, the base class of all the Core API classes that are serializable through the web service.
 *
 * <p/>
 * It defines the minimum fields that need to be set in the subclasses.
 */
public abstract class IxrivikObject implements Serializable {

    // Fields
    public static final String DEFAULT_OID = null;
    static final IxrivikObjectType DEFAULT_IXRIVIK_OBJECT_TYPE = IxrivikObjectType.Unknown;
    static final ChangeType DEFAULT_CHANGE_TYPE = ChangeType.Unmodified;

    @SerializedName("oid") private String oid = DEFAULT_OID;
    private IxrivikObjectType objectType = DEFAULT_IXRIVIK_OBJECT_TYPE;
    private ChangeType changeType = DEFAULT_CHANGE_TYPE;


    // Getters
    public String getOid() {
        return oid;
    }
    public IxrivikObjectType getObjectType() {
        return objectType;
    }
    public ChangeType getChangeType() {
        return changeType;
    }


    // Setters
    public void setChangeType(ChangeType changeType) {
        this.changeType = Conversions.nullToDefault(changeType, DEFAULT_CHANGE_TYPE);
    }


    // Constructor
    public IxrivikObject(String oid, IxrivikObjectType objectType) {
        this.oid = Conversions.blankToNull(oid);
        this.objectType = Conversions.nullToDefault(objectType, DEFAULT_IXRIVIK_OBJECT_TYPE);
    }

    public IxrivikObject() {
        this(DEFAULT_OID, DEFAULT_IXRIVIK_OBJECT_TYPE);
    }


    // Methods
    public void subtype(IxrivikObjectType objectType) {
        // The new type is taken only if it is_a the current one; otherwise the type stays as it
        // was and IllegalArgumentException is thrown. A null argument with a non-null current type
        // throws NullPointerException on the is_a call.
        if (this.objectType == null || objectType.is_a(this.objectType))
            this.objectType = objectType;
        else
            throw new IllegalArgumentException("invalid type: " + objectType + " is not a " + this.objectType);
    }

    public boolean isSameIxrivikObject(IxrivikObject other) {
        return Objects.equals(getOid(), other.getOid());
    }

    public boolean isNewObject() {
        // DEFAULT_OID is null, so an object counts as new for as long as it has no oid.
        return Objects.equals(oid, DEFAULT_OID);
    }

    public String label() {
        return null;
    }

    @Override
    public String toString() {
        if (label() == null)
            return "[" + getObjectType() + ":" + getOid() + "]";
        else
            return label() + "[" + getObjectType() + ":" + getOid() + "]";
    }

    @Override
    public boolean equals(Object o) {
        // && binds tighter than ||, so unless o is this same instance, the runtime class, oid,
        // objectType and changeType must all match; hashCode uses only oid, one of these fields.
        return this == o
                || !(o == null || getClass() != o.getClass())
                && Objects.equals(oid, ((IxrivikObject) o).oid)
                && Objects.equals(objectType, ((IxrivikObject) o).objectType)
                && Objects.equals(changeType, ((IxrivikObject) o).changeType);
    }

    @Override
    public int hashCode() {
        return oid != null ? oid.hashCode() : 0;
    }


    // Inner classes
    public class JsonKey {
        public static final String OID = "oid";
    }

    public enum ChangeType {
        Unmodified, Modified, Created, Removed
    }

}
