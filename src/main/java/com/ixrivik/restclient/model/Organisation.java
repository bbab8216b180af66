/*
 * An Addressable of type ORGANISATION that holds telecom addresses, delivery addresses, and
 * field-of-business, btw and kvk strings. Phone and email lists are derived on demand by filtering
 * the telecom list with TelecomHelper, and the first delivery address serves as the primary one. A
 * default organisation has DEFAULT_OID and an empty name; isDefault detects it by value equality
 * with a freshly built default, and Employee uses this to decide whether it has a real
 * organisation.
 */
package com.ixrivik.restclient.model;

import com.ixrivik.android.enums.AddressableType;
import com.ixrivik.restclient.interfaces.ITelecomAddressable;
import com.ixrivik.restclient.util.AddressTypeFilter;
import com.ixrivik.restclient.util.Objects;
import com.ixrivik.restclient.util.TelecomHelper;

import java.util.ArrayList;
import java.util.List;

public class Organisation extends Addressable implements ITelecomAddressable {

	public static final String DEFAULT_STRING = "";

    /**
     * The addressable type is fixed to ORGANISATION; the name is stored by Addressable as its
     * common name.
     */
    public Organisation(String oid, String commonName) {
        super(oid, AddressableType.ORGANISATION, commonName);
    }

    public Organisation(String commonName) {
        this(DEFAULT_OID, commonName);
    }

    public class JsonKey {
        /** Array of TelecomAddress */
        public static final String TELECOM_ADDRESSES = "telecomAddresses";
        /** Array of DeliveryAddress */
        public static final String ADDRESSES = "addresses";
        /** String */
        public static final String FIELD_OF_BUSINESS = "fieldOfBusiness";
        /** String */
        public static final String BTW_NUMBER = "btwNumber";
        /** String */
        public static final String KVK_NUMBER = "kvkNumber";
    }

    /**
     * The lists start empty rather than null, so the getters, add methods and filters work on a
     * fresh instance.
     */
    private List<com.ixrivik.restclient.model.TelecomAddress> telecomAddresses = new ArrayList<com.ixrivik.restclient.model.TelecomAddress>();

    private List<DeliveryAddress> addresses = new ArrayList<DeliveryAddress>();

    private String fieldOfBusiness = DEFAULT_STRING;

    private String btwNumber = DEFAULT_STRING;

    private String kvkNumber = DEFAULT_STRING;

    public String getName() {
        return getCommonName();
    }

    public void setName(String name) {
        setCommonName(name);
    }

    @Override
    public List<TelecomAddress> getTelecomAddresses() {
        return telecomAddresses;
    }

    @Override
    public void setTelecomAddresses(List<TelecomAddress> telecomAddresses) {
        // The list is stored by reference, so addTelecomAddress writes into the caller's list.
        this.telecomAddresses = telecomAddresses;
    }

    @Override
    public void addTelecomAddress(TelecomAddress address) {
        getTelecomAddresses().add(address);
    }

    public List<DeliveryAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<DeliveryAddress> addresses) {
        this.addresses = addresses;
    }

    public void addAddress(DeliveryAddress address) {
        getAddresses().add(address);
    }

    public String getFieldOfBusiness() {
        return fieldOfBusiness;
    }

    public void setFieldOfBusiness(String fieldOfBusiness) {
        this.fieldOfBusiness = fieldOfBusiness;
    }

    public String getBtwNumber() {
        return btwNumber;
    }

    public void setBtwNumber(String btwNumber) {
        this.btwNumber = btwNumber;
    }

    public String getKvkNumber() {
        return kvkNumber;
    }

    public void setKvkNumber(String kvkNumber) {
        this.kvkNumber = kvkNumber;
    }

    public DeliveryAddress getPrimaryDeliveryAddress() {
        List<DeliveryAddress> addresses = getAddresses();
        // The list order decides which address is primary; an empty list gives null.
        return !addresses.isEmpty() ? addresses.get(0) : null;
    }

    public List<TelecomAddress> getPhoneNumbers() {
        return TelecomHelper.filterTelecom(getTelecomAddresses(), AddressTypeFilter.phone);
    }

    public List<TelecomAddress> getEmailAddresses() {
        return TelecomHelper.filterTelecom(getTelecomAddresses(), AddressTypeFilter.email);
    }

    public static Organisation getDefault() {
        // Each call builds a new instance, so changing the result does not affect later defaults.
        return new Organisation(DEFAULT_OID, DEFAULT_STRING);
    }

    public boolean isDefault() {
        // This compares by value against a new default. An organisation with DEFAULT_OID and an
        // empty name stops counting as default once it gains any telecom address, delivery address
        // or non-empty string field, because equals compares all of these.
        return Objects.equals(this, Organisation.getDefault());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // The cast below relies on super.equals having returned false for any o that is not an
        // Organisation.
        if (!super.equals(o)) return false;

        Organisation that = (Organisation) o;

        if (!Objects.equals(telecomAddresses, that.telecomAddresses)) return false;
        if (!Objects.equals(addresses, that.addresses)) return false;
        if (!Objects.equals(fieldOfBusiness, that.fieldOfBusiness)) return false;
        if (!Objects.equals(btwNumber, that.btwNumber)) return false;
        return Objects.equals(kvkNumber, that.kvkNumber);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal organisations produce equal
        // hashes.
        return Objects.hash(super.hashCode(), telecomAddresses, addresses, fieldOfBusiness, btwNumber, kvkNumber);
    }
}
