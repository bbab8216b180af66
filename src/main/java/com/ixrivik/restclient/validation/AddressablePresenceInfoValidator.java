/*
 * Checks an AddressablePresenceInfo by running its status through a wrapped
 * PresenceStatusValidator and requiring a non-null message. The no-argument constructor builds
 * that status validator with false, so the check is also handed NO_STATUS as the default value.
 * AddressableReferenceValidator instead passes in one built with true.
 */
package com.ixrivik.restclient.validation;

import com.ixrivik.restclient.model.AddressablePresenceInfo;
import com.ixrivik.restclient.model.PresenceStatus;
import com.ixrivik.restclient.validation.ValidationException.ValidationErrorType;

public class AddressablePresenceInfoValidator extends Validator<AddressablePresenceInfo>
{
	private final ValidatorHelper<PresenceStatus> PRESENCE_STATUS_VALIDATOR;
	
	public AddressablePresenceInfoValidator()
	{
		this(new PresenceStatusValidator(false));
	}

	public AddressablePresenceInfoValidator(PresenceStatusValidator presenceStatusValidator)
	{
		PRESENCE_STATUS_VALIDATOR = new ValidatorHelper<PresenceStatus>(presenceStatusValidator);
	}

	@Override
	protected void validateObject(AddressablePresenceInfo presenceInfo)	throws ValidationException
	{
		// Status is checked before message, so an object that fails both reports INVALID_STATUS.
		PRESENCE_STATUS_VALIDATOR.validate(presenceInfo.getStatus(), AddressablePresenceInfoValidationErrorType.INVALID_STATUS);
		ValidatorHelper.validateNotNull(presenceInfo.getMessage(), AddressablePresenceInfoValidationErrorType.INVALID_MESSAGE);
	}
	
	public static enum AddressablePresenceInfoValidationErrorType implements ValidationErrorType
	{
		INVALID_STATUS, INVALID_MESSAGE 
	}
}
