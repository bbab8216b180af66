package com.ixrivik.restclient.model;

import com.ixrivik.android.enums.AddressableType;
import com.ixrivik.restclient.interfaces.IAddressable;
import com.ixrivik.restclient.validation.Validateable;

/**
 * A {@link IxrivikObject} of {@link IxrivikObjectType} which implements the {@link IAddressable} interface.
 */
public class AddressableReference extends Referable implements IAddressable, Validateable
{
	/**
	 * Marker oid for a reference whose addressable is not fully known.
	 */
	public static final  String          INCOMPLETE_ADDRESSABLE_OID  = "INCOMPLETE_ADDRESSABLE";
	protected static final AddressableType INCOMPLETE_ADDRESSABLE_TYPE = AddressableType.UNKNOWN;

	/**
	 * Starts as a default presence so hasStatus never sees null unless a null is set explicitly.
	 */
	private AddressablePresenceInfo presenceInfo = new AddressablePresenceInfo();
	/**
	 * Null means chat ability is not yet known for this reference.
	 */
	public Boolean chattable = null;

	public AddressableReference(String oid, AddressableType addressableType, String contactName)
	{
		super(oid, addressableType.getObjectType(), contactName);
	}

	/**
	 * Constructor for default values. Sets object type to be the default value: {@link AddressableType#UNKNOWN}.
	 */
	public AddressableReference()
	{
		this(DEFAULT_OID, AddressableType.UNKNOWN, "");
	}

	@SuppressWarnings("WeakerAccess")
	public static AddressableReference createIncompleteAddressableReference()
	{
		return createIncompleteAddressableReference("");
	}

	@SuppressWarnings("WeakerAccess")
	public static AddressableReference createIncompleteAddressableReference(String commonName)
	{
		return new AddressableReference(INCOMPLETE_ADDRESSABLE_OID, INCOMPLETE_ADDRESSABLE_TYPE, commonName);
	}

	@SuppressWarnings("WeakerAccess")
	public boolean isIncompleteAddressable()
	{
		// Either the marker oid or an UNKNOWN type makes a reference count as incomplete, so a
		// default-constructed reference is incomplete too.
		return com.ixrivik.restclient.util.Objects.equals(getOid(), INCOMPLETE_ADDRESSABLE_OID)
				|| getAddressableType().equals(INCOMPLETE_ADDRESSABLE_TYPE);
	}

	/**
	 * Checks if this {@link IAddressable} object references the same IAddressable object.
	 *
	 * @param reference to check against
	 * @return true if the other reference references the same IAddressable object
	 */
	@SuppressWarnings("WeakerAccess")
	public boolean isSameAddressable(AddressableReference reference)
	{
		return isReferableTo(reference);
	}

	public AddressablePresenceInfo getPresenceInfo()
	{
		return presenceInfo;
	}

	@SuppressWarnings("WeakerAccess")
	public void setPresenceInfo(AddressablePresenceInfo presenceInfo)
	{
		this.presenceInfo = presenceInfo;
	}

	public boolean hasStatus()
	{
		return presenceInfo.hasStatus();
	}

	public boolean hasAvatar()
	{
		return hasIcon();
	}

	@Override
	public AddressableType getAddressableType()
	{
		return AddressableReference.getAddressableType(getObjectType());
	}

	/**
	 * Returns the {@link AddressableType} for the specified {@link IxrivikObjectType}.
	 * Returns {@link AddressableType#UNKNOWN} if no matching{@link AddressableType} is found.
	 *
	 * @param objectType the {@link IxrivikObjectType} to find the corresponding {@link AddressableType} for.
	 * @return the {@link AddressableType} for the specified {@link IxrivikObjectType}
	 */
	public static AddressableType getAddressableType(IxrivikObjectType objectType)
	{
		// Linear scan over all types; the first type whose object type matches wins.
		for (AddressableType type : AddressableType.values())
		{
			if (type.getObjectType().equals(objectType))
			{
				return type;
			}
		}
		return AddressableType.UNKNOWN;
	}

	public boolean isCallable()
	{
		return getAddressableType().isCallable();
	}

	public boolean isChattable()
	{
		return getAddressableType().isChattable();
	}

	/**
	 * Returns the stored flag, which may be null, only for chattable types; other types always
	 * give false.
	 */
	public Boolean canChatValueCallScreen()
	{
		if (this.getAddressableType().isChattable())
		{
			return this.chattable;
		}

		return false;
	}

	public boolean isSmsable()
	{
		return getAddressableType().isSmsable();
	}

	public boolean isEmailable()
	{
		return getAddressableType().isEmailable();
	}

	public boolean isVideoCallable()
	{
		return getAddressableType().isVideoCallable();
	}

	public boolean isCalendarable()
	{
		return getAddressableType().isCalendarable();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		// Class and base-field checks are left to Referable, so the cast below relies on super
		// rejecting other types.
		if (!super.equals(o))
		{
			return false;
		}

		AddressableReference that = (AddressableReference) o;

		return com.ixrivik.restclient.util.Objects.equals(getAddressableType(), that.getAddressableType())
				&& com.ixrivik.restclient.util.Objects.equals(presenceInfo, that.presenceInfo);
	}
}
