/*
 * Adds an optional icon identifier to Entity and decides whether the object's type is an
 * addressable kind. The icon id starts empty, setIconId passes its input through
 * Conversions.nullToEmpty, and hasIcon treats an empty id as no icon. Equality and hashing extend
 * Entity's with the icon id.
 */
package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;
import com.ixrivik.android.enums.AddressableType;
import com.ixrivik.restclient.core.Conversions;
import com.ixrivik.restclient.validation.Validateable;

/**
 * An Entity that can be referred to and may carry an icon.
 */
public class Referable extends Entity implements Validateable {

    public Referable(String oid, IxrivikObjectType objectType, String name) {
        super(oid, objectType, name);
    }

    /**
     * Constructor without parameters, using default values.
     */
    public Referable() {
        this(DEFAULT_OID, DEFAULT_IXRIVIK_OBJECT_TYPE, "");
    }

    @SerializedName("iconId")
    private String iconId = "";

    public String getIconId() {
        return iconId;
    }

    public void setIconId(String iconId) {
        this.iconId = Conversions.nullToEmpty(iconId);
    }

    protected boolean hasIcon() {
        return !getIconId().isEmpty();
    }

    /**
     * Scans every AddressableType and returns true on the first one whose object type is identical
     * to this object's; with no match it returns false.
     */
    public boolean isAddressable() {
        for (AddressableType addressableType : AddressableType.values()) {
            if (addressableType.getObjectType() == getObjectType()) {
                return true;
            }
        }
        return false;
    }

    public boolean isReferableTo(Referable referable) {
        return isSameIxrivikObject(referable);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;

        // The cast relies on super.equals having returned false for anything that is not a
        // Referable.
        Referable referable = (Referable) o;

        return iconId != null ? iconId.equals(referable.iconId) : referable.iconId == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (iconId != null ? iconId.hashCode() : 0);
        return result;
    }
}
