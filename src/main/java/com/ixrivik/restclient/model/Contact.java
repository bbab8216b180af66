/*
 * Pairs a conversation partner, known either by addressable reference or by plain address, with
 * its most recent communication and a count of pending notifications. Gson maps each field by its
 * SerializedName, and unset fields keep their defaults: an incomplete reference, an empty address
 * and a zero count.
 */
package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;
import com.ixrivik.restclient.validation.Validateable;

public class Contact implements Validateable {
    /**
     * One shared incomplete reference is the default for every instance built without an
     * addressable.
     */
    private static final AddressableReference DEFAULT_ADDRESSABLE_REFERENCE = AddressableReference.createIncompleteAddressableReference();
    private static final String DEFAULT_ADDRESS = "";

    @SerializedName("addressable")
    private AddressableReference addressableReference = DEFAULT_ADDRESSABLE_REFERENCE;

    @SerializedName("lastCommunication")
    private Communication lastCommunication;

    @SerializedName("address")
    private String address = DEFAULT_ADDRESS;

    @SerializedName("notificationsCount")
    private int notificationsCount = 0;

    public Contact() {
    }

    /**
     * The address keeps its empty default here, while the next constructor keeps the default
     * reference instead.
     */
    public Contact(AddressableReference addressableReference, Communication lastCommunication) {
        this.addressableReference = addressableReference;
        this.lastCommunication = lastCommunication;
    }

    public Contact(String address, Communication lastCommunication) {
        this.address = address;
        this.lastCommunication = lastCommunication;
    }

    /**
     * Adds one per call with no upper bound; setNotificationsCount can reset it.
     */
    public void increaseNotificationsCount() {
        notificationsCount++;
    }

    public AddressableReference getAddressable() {
        return addressableReference;
    }

    public void setAddressable(AddressableReference addressableReference) {
        this.addressableReference = addressableReference;
    }

    public Communication getLastCommunication() {
        return lastCommunication;
    }

    public void setLastCommunication(Communication lastCommunication) {
        this.lastCommunication = lastCommunication;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getNotificationsCount() {
        return notificationsCount;
    }

    public void setNotificationsCount(int notificationsCount) {
        this.notificationsCount = notificationsCount;
    }

    @Override
    public String toString() {
        // Embeds lastCommunication's own toString.
        return "Contact{" +
                "addressableReference=" + addressableReference +
                ", lastCommunication=" + lastCommunication +
                ", address='" + address +
                ", notificationsCount=" + notificationsCount +
                '}';
    }
}
