/*
 * Validates an AppointmentParticipant by running the AddressableReference returned by its
 * forward() through a shared AddressableReferenceValidator, reporting
 * ADDRESSABLE_REFERENCE_INVALID.
 */
package com.ixrivik.restclient.validation;

import com.ixrivik.restclient.model.AddressableReference;
import com.ixrivik.restclient.model.AppointmentParticipant;
import com.ixrivik.restclient.validation.ValidationException.ValidationErrorType;

public class AppointmentParticipantValidator extends Validator<AppointmentParticipant>
{
	private final static ValidatorHelper<AddressableReference> ADDRESSABLE_REFERENCE_VALIDATOR = new ValidatorHelper<AddressableReference>(new AddressableReferenceValidator());
	
	@Override
	protected void validateObject(AppointmentParticipant appointmentParticipant)	throws ValidationException
	{
		ADDRESSABLE_REFERENCE_VALIDATOR.validate(appointmentParticipant.forward(), AppointmentValidationErrorType.ADDRESSABLE_REFERENCE_INVALID);
	}

	/**
	 * This enum has the same simple name as the one nested in AppointmentValidator, so both print
	 * as AppointmentValidationErrorType in getExtendedMessage.
	 */
	public static enum AppointmentValidationErrorType implements ValidationErrorType
	{
		ADDRESSABLE_REFERENCE_INVALID
	}
}
