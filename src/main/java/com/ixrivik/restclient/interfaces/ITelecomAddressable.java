package com.ixrivik.restclient.interfaces;

import com.ixrivik.restclient.model.TelecomAddress;

import java.util.List;

/** Interface which specifies the accessors (getter and setter) for a list of telecom addresses. */
public interface ITelecomAddressable {

	/**
	 * Implementers hold a list of telecom addresses that can be read, appended to, or replaced as
	 * a whole.
	 */
	public List<TelecomAddress> getTelecomAddresses();

	public void addTelecomAddress(TelecomAddress telecomAddress);

	public void setTelecomAddresses(List<TelecomAddress> telecomAddresses);

}
