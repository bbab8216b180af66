/*
 * Represents an addressable of type UNKNOWN_ADDRESSABLE that keeps its own list of telecom
 * addresses. TelecomHelper filters the phone and e-mail lists afresh from that list on every call.
 * isCallable and isEmailable add the need for at least one matching address to the checks in
 * Addressable. The list takes part in equals and hashCode.
 */
package com.ixrivik.restclient.model;

import com.ixrivik.android.enums.AddressableType;
import com.ixrivik.restclient.interfaces.ITelecomAddressable;
import com.ixrivik.restclient.util.AddressTypeFilter;
import com.ixrivik.restclient.util.Objects;
import com.ixrivik.restclient.util.TelecomHelper;

import java.util.ArrayList;
import java.util.List;

public class UnknownAddressable extends Addressable implements ITelecomAddressable {

    /**
     * Starts as an empty ArrayList; after setTelecomAddresses it is whatever list the caller
     * passed.
     */
    private List<TelecomAddress> telecomAddresses;

    public UnknownAddressable(String oid, String name) {
        super(oid, AddressableType.UNKNOWN_ADDRESSABLE, name);
        this.telecomAddresses = new ArrayList<>();
    }

    public UnknownAddressable(String name) {
        this(DEFAULT_OID, name);
    }

    @Override
    public List<TelecomAddress> getTelecomAddresses() {
        return telecomAddresses;
    }

    @Override
    public void setTelecomAddresses(List<TelecomAddress> telecomAddresses) {
        // Stores the caller's list itself, so addTelecomAddress appends to that list. If the list
        // passed is null, addTelecomAddress throws NullPointerException.
        this.telecomAddresses = telecomAddresses;
    }

    @Override
    public void addTelecomAddress(TelecomAddress t) {
        this.telecomAddresses.add(t);
    }

    public List<TelecomAddress> getPhoneNumbers() {
        return TelecomHelper.filterTelecom(getTelecomAddresses(), AddressTypeFilter.phone);
    }

    public List<TelecomAddress> getEmailAddresses() {
        return TelecomHelper.filterTelecom(getTelecomAddresses(), AddressTypeFilter.email);
    }

    @Override
    public boolean isCallable() {
        return super.isCallable() && !getPhoneNumbers().isEmpty();
    }

    @Override
    public boolean isEmailable() {
        return super.isEmailable() && !getEmailAddresses().isEmpty();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;

        UnknownAddressable that = (UnknownAddressable) o;
        return Objects.equals(telecomAddresses, that.telecomAddresses);

    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), telecomAddresses);
    }


}
