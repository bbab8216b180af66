/*
 * Extends AddressableReference with search keywords and a primary organisation name, both starting
 * empty, and adds both to equality.
 */
package com.ixrivik.restclient.model;

import com.ixrivik.android.enums.AddressableType;

import java.util.ArrayList;
import java.util.List;

public class AddressableSearchReference extends AddressableReference
{
	/**
	 * The setter stores the list it is given without copying it, so later changes to that list
	 * show through getKeywords.
	 */
	private List<String> keywords = new ArrayList<>();

	private String primaryOrganisationName = "";

	/**
	 * Relies on the parent's no-argument constructor, which uses the default oid, the UNKNOWN type
	 * and an empty name.
	 */
	@SuppressWarnings("WeakerAccess")
	public AddressableSearchReference()
	{
	}

	@SuppressWarnings("WeakerAccess")
	public AddressableSearchReference(String oid, AddressableType addressableType, String contactName)
	{
		super(oid, addressableType, contactName);
	}

	@SuppressWarnings("WeakerAccess")
	public List<String> getKeywords()
	{
		return keywords;
	}

	@SuppressWarnings("WeakerAccess")
	public void setKeywords(List<String> keywords)
    {
		this.keywords = keywords;
	}

	@SuppressWarnings("WeakerAccess")
	public String getPrimaryOrganisationName()
    {
		return primaryOrganisationName;
	}

	@SuppressWarnings("WeakerAccess")
	public void setPrimaryOrganisationName(String primaryOrganisationName)
    {
		this.primaryOrganisationName = primaryOrganisationName;
	}

	@Override
	public boolean equals(Object o)
	{
		boolean equal = super.equals(o);
		if (!equal)
        {
			return false;
		}

		// super.equals is the only guard for this cast, which runs only after that call returned
		// true.
		AddressableSearchReference that = (AddressableSearchReference) o;

		return com.ixrivik.restclient.util.Objects.equals(keywords, that.keywords)
				&& com.ixrivik.restclient.util.Objects.equals(primaryOrganisationName, that.primaryOrganisationName);
	}
}
