/*
 * Validates a PresenceStatus under one of two rules fixed at construction. With
 * defaultStatusAllowed, only the null check runs; otherwise the check is also handed NO_STATUS as
 * the default value. The no-argument constructor picks the latter rule.
 */
package com.ixrivik.restclient.validation;

import com.ixrivik.restclient.model.PresenceStatus;
import com.ixrivik.restclient.validation.ValidationException.ValidationErrorType;

public class PresenceStatusValidator extends Validator<PresenceStatus>
{

	/**
	 * Set only by the constructors and read on every validateObject call.
	 */
	private boolean defaultStatusAllowed;

	public PresenceStatusValidator()
	{
		this(false);
	}

	public PresenceStatusValidator(boolean defaultStatusAllowed)
	{
		this.defaultStatusAllowed = defaultStatusAllowed;
	}

	@Override
	protected void validateObject(PresenceStatus presenceStatus) throws ValidationException
	{
		if (defaultStatusAllowed) // TODO subclass?
		{
			ValidatorHelper.validateNotNull(presenceStatus, PresenceStatusValidationErrorType.PRESENCE_STATUS_INVALID);
		} 
		else
		{
			ValidatorHelper.validateEnumNotNullOrDefault(presenceStatus, PresenceStatus.NO_STATUS, PresenceStatusValidationErrorType.PRESENCE_STATUS_INVALID);
		}
	}

	public enum PresenceStatusValidationErrorType implements ValidationErrorType
	{
		PRESENCE_STATUS_INVALID
	}
}
