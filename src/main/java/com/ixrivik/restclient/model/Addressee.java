package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;
import com.ixrivik.android.util.Flags;
import com.ixrivik.restclient.validation.Validateable;

/**
 * One party of a communication, with its address, display name, role and the addressable it
 * resolves to.
 */
public class Addressee extends IxrivikObject implements Validateable
{
	private static final String              DEFAULT_ADDRESS                 = "";
	private static final String              DEFAULT_COMMON_NAME             = "";
	/**
	 * One shared incomplete reference is the default for every instance that is given no
	 * addressable.
	 */
	private static final AddressableReference DEFAULT_ADDRESSABLE_REFERENCE = AddressableReference.createIncompleteAddressableReference();

	@SerializedName("commonName")
	private String               commonName  = DEFAULT_COMMON_NAME;
	@SerializedName("address")
	private String               address     = DEFAULT_ADDRESS;
	@SerializedName("addressable")
	private AddressableReference addressable = DEFAULT_ADDRESSABLE_REFERENCE;
	@SerializedName("role")
	private AddresseeRole role;

	public Addressee(String oid, AddresseeRole role, String contactName, AddressableReference addressable)
	{
		super(oid, IxrivikObjectType.Addressee);
		this.role = role;
		this.commonName = contactName;
		// This constructor uses the contact name as both display name and address.
		this.address = contactName;
		this.addressable = addressable;
	}

	public Addressee(String oid, AddresseeRole role, String address, String commonName, AddressableReference addressable)
	{
		super(oid, IxrivikObjectType.Addressee);
		this.role = role;
		this.commonName = commonName;
		this.address = address;
		this.addressable = addressable;
	}

	public Addressee()
	{
		// The role stays null in a default-constructed addressee.
		this(DEFAULT_OID, null, DEFAULT_COMMON_NAME, DEFAULT_ADDRESSABLE_REFERENCE);
	}

	public Addressee(AddresseeRole role, String commonName, AddressableReference addressable)
	{
		this(DEFAULT_OID, role, commonName, addressable);
	}

	@Override
	public String label()
	{
		return getCommonName();
	}

	public String getCommonName()
	{
		// A null name or the literal "onbekend" in any case is shown as the unknown label from
		// Flags instead.
		if (this.commonName != null)
		{
			if (this.commonName.toLowerCase().contentEquals("onbekend"))
			{
				return Flags.INSTANCE.getUNKNOWN();
			}
			else
			{
				return commonName;
			}
		}
		else
		{
			return Flags.INSTANCE.getUNKNOWN();
		}
	}

	public void setCommonName(String commonName)
	{
		this.commonName = commonName;
	}

	public AddresseeRole getRole()
	{
		return role;
	}

	@SuppressWarnings("WeakerAccess")
	public void setRole(AddresseeRole role)
	{
		this.role = role;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public AddressableReference getAddressable()
	{
		return addressable;
	}

	@SuppressWarnings("WeakerAccess")
	public void setAddressable(AddressableReference addressable)
	{
		this.addressable = addressable;
	}

	@Override
	public String toString()
	{
		StringBuilder addressableString = new StringBuilder();

		if (addressable != null)
		{
			addressableString.append(addressable.getCommonName());
		}

		// Throws if address is null, which the setter and constructors allow.
		if (!address.isEmpty())
		{
			addressableString.append(" (").append(address).append(")");
		}

		// Prints "null" as the role when none is set.
		return role + ": " + addressableString;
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
		if (!super.equals(o))
		{
			return false;
		}

		Addressee addressee = (Addressee) o;

		// Compares the raw stored name, not the substituted unknown label from getCommonName.
		return !(!com.ixrivik.restclient.util.Objects.equals(commonName, addressee.commonName)
				|| role != addressee.role
				|| !com.ixrivik.restclient.util.Objects.equals(address, addressee.address)
				|| !com.ixrivik.restclient.util.Objects.equals(addressable, addressee.addressable));
	}

	@Override
	public int hashCode()
	{
		return com.ixrivik.restclient.util.Objects.hash(super.hashCode(), commonName, role, address, addressable);
	}

	/**
	 * The enum {@link AddresseeRole} describes the "role" of an addressee. The role depends on the {@link Communication.CommunicationType} of the communication
	 * that is sent by this user.
	 *
	 * <p/>
	 *
	 * For an Email the following roles are used:
	 * - rtTo: direct addressed. A direct {@link Addressee}
	 * - rtCc: Carbon copy: public indirect addressed. These {@link Addressee}s are all visible to all recipients
	 * - rtBcc: Blind carbon copy: private indirect addressed. These {@link Addressee}s are private. Only the author has access to these {@link Addressee}s.
	 * - rtFrom: The original sender of the email
	 * - rtReplyTo: This is the {@link Addressee} where replies will be sent to.
	 * - rtDispositionNotificationTo: All {@link Addressee}s with this role will get a read receipt.
	 * - rtSender: not used
	 * - rtOriginator: not used
	 * - rtParticipant: not used
	 * - rtListMember: not used
	 *
	 * <p/>
	 *
	 * For a chat message the following roles are used:
	 * <p/>
	 * - rtFrom: the {@link Addressee} which sent the message
	 *
	 * <p/>
	 *
	 * For a calendar appointment the following roles are used:
	 * - rtOriginator: the {@link Addressee} that is the organizer
	 * - rtParticipant: all the participants are placed in this {@link AddresseeRole}
	 * - rtSender: the {@link Addressee} that sent the invitation
	 *
	 */
	public enum AddresseeRole
	{
		rtTo,
		rtCc,
		rtBcc,
		rtFrom,
		rtReplyTo,
		rtSender,
		rtOriginator,
		rtParticipant,
		rtListMember,
		rtDispositionNotificationTo;

		public static AddresseeRole fromString(String roleString)
		{
			// Null or empty input gives null, as does any name without an exact, case-sensitive
			// match.
			if (roleString == null || roleString.isEmpty())
			{
				return null;
			}

			for (AddresseeRole role : values())
			{
				if (role.name().equals(roleString))
				{
					return role;
				}
			}

			return null;
		}
	}
}
