/*
 * Holds an access token, its expiry time and a renewal token, all fixed at construction. Equality
 * compares the token and the expiry through IxrivikCalendarUtil.equalsUpToSeconds. equals,
 * hashCode and toString all leave out the renewal token.
 */
package com.ixrivik.restclient.model;

import com.ixrivik.restclient.util.IxrivikApiDateConverter;
import com.ixrivik.restclient.util.IxrivikCalendarUtil;
import com.ixrivik.restclient.validation.Validateable;

import java.io.Serializable;
import java.util.Calendar;

public class Authentication implements Serializable, Validateable
{
	private final String   token;
	private final Calendar validUntil;
	private final String   renewalToken;

	public Authentication(String token, Calendar validUntil, String renewalToken)
	{
		this.token = token;
		this.validUntil = validUntil;
		this.renewalToken = renewalToken;
	}

	public String getToken()
	{
		return token;
	}

	public Calendar validUntil()
	{
		return validUntil;
	}

	public String getRenewalToken()
	{
		return renewalToken;
	}


	@Override
	public String toString()
	{
		// A null expiry prints as the text null instead of being formatted.
		String validUntilString = validUntil != null ? IxrivikApiDateConverter.getIxrivikApiDateTimeStringFromCalendar(validUntil) : "null";
		return "Authentication{" +
				"token=" + token +
				", validUntil=" + validUntilString +
				'}';
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		Authentication that = (Authentication) o;

		// token must be non-null here. validUntil goes through
		// IxrivikCalendarUtil.equalsUpToSeconds instead of Calendar.equals.
		return token.equals(that.token) && IxrivikCalendarUtil.equalsUpToSeconds(validUntil, that.validUntil);

	}

	@Override
	public int hashCode()
	{
		// token and validUntil must both be non-null, or this throws NullPointerException.
		int result = token.hashCode();
		result = 31 * result + validUntil.hashCode();
		return result;
	}
}
