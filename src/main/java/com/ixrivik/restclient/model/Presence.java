package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;

/**
 * An immutable presence change notice for one user, filled from JSON.
 */
public class Presence
{
	// Who changed his, her or its presence.
	@SerializedName ("id") private final String id;

	// Who this is; who changed his, her or its presence.
	@SerializedName ("name") private final String name;

	// The actual new status
	@SerializedName ("status") private final PresenceStatus status;
	
	// Custom message
	@SerializedName ("message") private final String message;
	
	// Link to the object that represents the user
	@SerializedName ("addressable") private final AddressableReference addressable;
	
	// The location of "me" or the other user if her presence changes.
	@SerializedName ("location") private final String location;
	
	// Optional busy flag; null when absent.
	@SerializedName("busy") private final Boolean busy;
	
	
	public Presence(String id, String name, PresenceStatus status, String message, AddressableReference addressable, String location, Boolean busy)
	{
		super();
		this.id = id;
		this.name = name;
		this.status = status;
		this.message = message;
		this.addressable = addressable;
		this.location = location;
		this.busy = busy;
	}
	
	/**
	 * @return Who changed his, her or its presence.
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * @return Who this is; who changed his, her or its presence.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the status
	 */
	public PresenceStatus getStatus()
	{
		return status;
	}

	/**
	 * @return the message
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * @return the location
	 */
	public String getLocation()
	{
		return location;
	}

	public AddressableReference getAddressable() {
		return addressable;
	}

	public Boolean getBusy()
	{
		return busy;
	}

	/**
	 * busy is not included in this text.
	 */
	@Override
	public String toString() {
		return "Presence [id=" + id + ", name=" + name + ", status=" + status
				+ ", message=" + message + ", addressable=" + addressable
				+ ", location=" + location + "]";
	}
}
