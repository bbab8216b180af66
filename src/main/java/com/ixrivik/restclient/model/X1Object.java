package com.ixrivik.restclient.model;

import com.ixrivik.android.enums.AddressableType;
import com.ixrivik.restclient.interfaces.ITelecomAddressable;
import com.ixrivik.restclient.util.AddressTypeFilter;
import com.ixrivik.restclient.util.Objects;
import com.ixrivik.restclient.util.TelecomHelper;

import java.util.ArrayList;
import java.util.List;

public class X1Object
        extends Addressable implements ITelecomAddressable {
    
	/**
	 * Starts as an empty mutable list so addTelecomAddress works without a prior set.
	 */
	private List<TelecomAddress> telecomAddresses = new ArrayList<TelecomAddress>();

    public X1Object(String oid, String commonName) {
        super(oid,AddressableType.OBJECT, commonName);
    }

    public X1Object(String commonName) {
        this(DEFAULT_OID, commonName);
    }
    
    /**
     * Returns all telecom addresses
     */
    @Override
    public List<TelecomAddress> getTelecomAddresses() {
        return telecomAddresses;
    }

    /**
     * Sets all telecom addresses
     *
     * @param telecomAddresses The list of telecom numbers/addresses (as full TelecomAddress object)
     */
	@Override
    public void setTelecomAddresses(List<TelecomAddress> telecomAddresses) {
		// Stores the caller's list as is; a later add through addTelecomAddress changes that list
		// too, and a null here makes add fail.
		this.telecomAddresses = telecomAddresses;
	}

	@Override
	public void addTelecomAddress(TelecomAddress telecom) {
		getTelecomAddresses().add(telecom);
	}

	/**
	 * Returns all phones (fax, cellphone, fixed phone, ...)
	 *
	 * @return A filtered list off all phone "like" number
	 */
	public List<TelecomAddress> getPhoneNumbers() {
	    return TelecomHelper.filterTelecom(getTelecomAddresses(), AddressTypeFilter.phone);
	}

	/**
	 * Returns all email addresses
	 *
	 * @return A filtered list off all email addresses
	 */
	public List<TelecomAddress> getEmailAddresses() {
        return TelecomHelper.filterTelecom(getTelecomAddresses(), AddressTypeFilter.email);
	}

	/**
	 * The cast relies on super.equals returning false for objects of another class; the addresses
	 * are compared in list order.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!super.equals(o)) return false;
		X1Object x1Object = (X1Object) o;
		return Objects.equals(telecomAddresses, x1Object.telecomAddresses);
	}

	@Override
	public int hashCode() {
		// Combines the parent hash with the addresses so objects equal under equals hash alike.
		return Objects.hash(super.hashCode(), telecomAddresses);
	}

}
