/*
 * Holds a contact's presence as a status, a free-text message and a busy flag, with equality and
 * hashing over all three. The no-argument constructor fills in the public defaults, and JsonKey
 * lists the key names for these values.
 */
package com.ixrivik.restclient.model;

import com.ixrivik.restclient.validation.Validateable;

import java.io.Serializable;

@SuppressWarnings("unused")
public class AddressablePresenceInfo implements Validateable, Serializable
{
	/**
	 * The no-argument constructor uses these defaults, which give NO_STATUS, an empty message and
	 * not busy.
	 */
	@SuppressWarnings("WeakerAccess")
    public static final PresenceStatus DEFAULT_STATUS  = PresenceStatus.NO_STATUS;
	@SuppressWarnings("WeakerAccess")
    public static final String         DEFAULT_MESSAGE = "";
	@SuppressWarnings("WeakerAccess")
    public static final boolean        DEFAULT_IS_BUSY = false;

	private PresenceStatus status;
	private String         message;
	private boolean        isBusy;

	public AddressablePresenceInfo()
	{
		this(DEFAULT_STATUS, DEFAULT_MESSAGE, DEFAULT_IS_BUSY);
	}

	public AddressablePresenceInfo(PresenceStatus status, String message, boolean isBusy)
	{
		this.status = status;
		this.message = message;
		this.isBusy = isBusy;
	}

	public PresenceStatus getStatus()
	{
		return status;
	}

	public void setStatus(PresenceStatus status)
	{
		this.status = status;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public boolean isBusy()
	{
		return isBusy;
	}

	public void setBusy(boolean isBusy)
	{
		this.isBusy = isBusy;
	}

	/**
	 * Only NO_STATUS gives false. A null status compares unequal to NO_STATUS, so it counts as
	 * having a status.
	 */
	public boolean hasStatus()
	{
		return getStatus() != PresenceStatus.NO_STATUS;
	}

	@Override
	public String toString()
	{
		return "AddressablePresenceInfo{" +
				"status=" + status +
				", message=" + message +
				", isBusy=" + isBusy +
				'}';
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null
				|| getClass() != o.getClass())
		{
			return false;
		}

		AddressablePresenceInfo that = (AddressablePresenceInfo) o;

		// The primitive busy flag is compared directly, while status and message go through the
		// Objects helper.
		return isBusy == that.isBusy
				&& !(!com.ixrivik.restclient.util.Objects.equals(status, that.status)
				|| !com.ixrivik.restclient.util.Objects.equals(message, that.message));
	}

	@Override
	public int hashCode()
	{
		return com.ixrivik.restclient.util.Objects.hash(status, message, isBusy);
	}

	/**
	 * The busy key is "busy", not the field name isBusy.
	 */
	public static class JsonKey
	{
		public static final String STATUS = "status";
		public static final String MESSAGE      = "message";
		public static final String BUSY         = "busy";
	}
}
