/*
 * Serializable holder that pairs an addressable reference with a notification count and a
 * last-communication Calendar; all three are set by the constructor and can be replaced through
 * setters.
 */
package com.ixrivik.restclient.model;

import java.io.Serializable;
import java.util.Calendar;

public class HadContactWith implements Serializable {

	private AddressableReference addressable;

	/**
	 * This is a boxed Integer, so unlike an int it can hold null.
	 */
	private Integer notificationsCount;

	/**
	 * The Calendar is mutable and is stored and returned by reference, so changes a caller makes
	 * to it show up in this object.
	 */
	private Calendar lastCommunicationDate;

	public HadContactWith(AddressableReference addressable, Integer notificationsCount, Calendar lastCommunicationDate) {
		this.addressable = addressable;
		this.notificationsCount = notificationsCount;
		this.lastCommunicationDate = lastCommunicationDate;
	}

	public AddressableReference getAddressable() {
		return addressable;
	}

	public void setAddressable(AddressableReference addressable) {
		this.addressable = addressable;
	}

	public Integer getNotificationsCount() {
		return notificationsCount;
	}

	public void setNotificationsCount(Integer notificationsCount) {
		this.notificationsCount = notificationsCount;
	}

	public Calendar getLastCommunicationDate() {
		return lastCommunicationDate;
	}

	public void setLastCommunicationDate(Calendar calendar) {
		this.lastCommunicationDate = calendar;
	}
}
