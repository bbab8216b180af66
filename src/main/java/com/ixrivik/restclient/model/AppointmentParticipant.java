/*
 * Wraps one AddressableReference as an appointment participant relation. forward and
 * getAddressableReference return the same reference, which is set once in the constructor.
 */
package com.ixrivik.restclient.model;

import com.ixrivik.restclient.validation.Validateable;

@SuppressWarnings("unused")
public class AppointmentParticipant extends IxrivikRelation<AddressableReference> implements Validateable
{
	private final AddressableReference addressableReference;

	/**
	 * Without an oid, the participant gets DEFAULT_OID.
	 */
	public AppointmentParticipant(AddressableReference addressableReference)
	{
		this(DEFAULT_OID, addressableReference);
	}

	public AppointmentParticipant(String oid, AddressableReference addressableReference)
	{
		super(oid, IxrivikObjectType.XCCAppointmentParticipant);
		this.addressableReference = addressableReference;

	}

	/**
	 * Follows the relation to its target, which is the participant's reference.
	 */
	@Override
	public AddressableReference forward()
	{
		return addressableReference;
	}

	public AddressableReference getAddressableReference()
	{
		return addressableReference;
	}
}
