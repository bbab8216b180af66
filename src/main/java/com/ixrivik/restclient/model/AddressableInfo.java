/*
 * Bundles a contact's common name with its AddressableReference and AddressablePresenceInfo into
 * one mutable, serializable value. The constructor sets every field, and each setter can replace
 * one later. equals and hashCode both use the project's Objects helper over the same three fields,
 * so two instances match only when name, reference and presence info all match.
 */
package com.ixrivik.restclient.model;

import java.io.Serializable;

public final class AddressableInfo implements Serializable
{
	@SuppressWarnings("CanBeFinal")
	private String                  commonName;
	@SuppressWarnings("CanBeFinal")
	private AddressableReference    addressable;
	@SuppressWarnings("CanBeFinal")
	private AddressablePresenceInfo presenceInfo;

	public AddressableInfo(String commonName, AddressableReference addressable, AddressablePresenceInfo presenceInfo)
	{
		this.commonName = commonName;
		this.addressable = addressable;
		this.presenceInfo = presenceInfo;
	}

	public String getCommonName()
	{
		return commonName;
	}

	public void setCommonName(String commonName)
	{
		this.commonName = commonName;
	}

	public AddressableReference getAddressable()
	{
		return addressable;
	}

	public void setAddressable(AddressableReference addressable)
	{
		this.addressable = addressable;
	}

	public AddressablePresenceInfo getPresenceInfo()
	{
		return presenceInfo;
	}

	public void setPresenceInfo(AddressablePresenceInfo presenceInfo)
	{
		this.presenceInfo = presenceInfo;
	}

	@Override
	public String toString()
	{
		return "AddressableInfo{" +
				"commonName='" + commonName + '\'' +
				", addressable=" + addressable +
				", presenceInfo=" + presenceInfo +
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

		AddressableInfo that = (AddressableInfo) o;

		// Double negation: this is true only when all three fields are equal, the same as joining
		// the three checks with AND.
		return !(!com.ixrivik.restclient.util.Objects.equals(commonName, that.commonName)
				|| !com.ixrivik.restclient.util.Objects.equals(addressable, that.addressable)
				|| !com.ixrivik.restclient.util.Objects.equals(presenceInfo, that.presenceInfo));
	}

	@Override
	public int hashCode()
	{
		// Built from the same three fields that equals compares, so equal instances hash alike.
		return com.ixrivik.restclient.util.Objects.hash(commonName, addressable, presenceInfo);
	}
}
