/*
 * An id and its int value, set once in the constructor and only read afterwards.
 */
package com.ixrivik.restclient.model;

/**
 * The accumulated value of one wallboard entry.
 */
public class WallboardEntryValue {

    private String id;
    private int value;

    public WallboardEntryValue(String id, int value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Renders, for example, "calls=7"; a null id prints as "null=7".
        return id + "=" + value;
    }
}
