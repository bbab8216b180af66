/*
 * Validates an AddressableReference along one of two paths chosen by isIncompleteAddressable(),
 * then validates its presence info on both paths. An incomplete reference only needs a common
 * name, an icon id and an addressable type, while a complete one goes through the full
 * ReferableValidator rules. The static helpers are shared by every instance. The presence check
 * uses a PresenceStatusValidator built with true, so NO_STATUS is accepted there.
 */
package com.ixrivik.restclient.validation;

import com.ixrivik.android.enums.AddressableType;
import com.ixrivik.restclient.interfaces.IAddressable;
import com.ixrivik.restclient.model.AddressablePresenceInfo;
import com.ixrivik.restclient.model.AddressableReference;
import com.ixrivik.restclient.model.Referable;
import com.ixrivik.restclient.validation.ValidationException.ValidationErrorType;

public class AddressableReferenceValidator extends Validator<AddressableReference>
{
	private final static ValidatorHelper<Referable> REFERABLE_VALIDATOR = new ValidatorHelper<Referable>(new ReferableValidator());
	private final static ValidatorHelper<AddressablePresenceInfo> ADDRESSABLE_PRESENCE_INFO_VALIDATOR = new ValidatorHelper<AddressablePresenceInfo>(new AddressablePresenceInfoValidator(new PresenceStatusValidator(true)));
	
	@Override
	protected void validateObject(AddressableReference addressableReference) throws ValidationException
	{
		if (addressableReference.isIncompleteAddressable())
		{
			//Validating as complete is not possible -> Enough if it can be used as a fallback (e.g. for appointment participants)
			BaseValidator.validateCommonName(addressableReference, this);
			ValidatorHelper.validateNotNull(addressableReference.getIconId(), ReferableValidator.ReferableValidationErrorType.INVALID_ICON_ID);
			// Passing true selects the plain non-null check rather than the one given
			// AddressableType.UNKNOWN as the default.
			validateAddressableType(addressableReference, true);
			//Other values (e.g. oid) are optional in this case
		}
		else
		{
			REFERABLE_VALIDATOR.validate(addressableReference, AddressableReferenceValidationErrorType.INVALID_REFERABLE);
			validateAddressableType(addressableReference);
		}			

		ADDRESSABLE_PRESENCE_INFO_VALIDATOR.validate(addressableReference.getPresenceInfo(), AddressableReferenceValidationErrorType.INVALID_PRESENCE_INFO);
	}

	/**
	 * Public single-argument form; it passes false, which is the branch that supplies
	 * AddressableType.UNKNOWN as the default.
	 */
	public void validateAddressableType(IAddressable iAddressable) throws ValidationException
	{
		validateAddressableType(iAddressable, false);
	}

	/**
	 * Any non-validation exception from the getter, including a NullPointerException for a null
	 * iAddressable, is rethrown as INVALID_ADDRESSABLE_TYPE with the original as cause. Existing
	 * ValidationExceptions pass through unchanged so they are not wrapped twice.
	 */
	public void validateAddressableType(IAddressable iAddressable, boolean addressableTypeRequired) throws ValidationException
	{
		try
		{
			AddressableType addressableType = iAddressable.getAddressableType();
			if (addressableTypeRequired) ValidatorHelper.validateEnumNotNull(addressableType, AddressableReferenceValidationErrorType.INVALID_ADDRESSABLE_TYPE);
			else ValidatorHelper.validateEnumNotNullOrDefault(addressableType, AddressableType.UNKNOWN, AddressableReferenceValidationErrorType.INVALID_ADDRESSABLE_TYPE);
		} 
		catch (ValidationException vex)
		{
			throw vex;
		} 
		catch (Exception e)
		{
			throw (ValidationException) new ValidationException(AddressableReferenceValidationErrorType.INVALID_ADDRESSABLE_TYPE).initCause(e);
		}
	}
	
	public static enum AddressableReferenceValidationErrorType implements ValidationErrorType
	{
		INVALID_REFERABLE, INVALID_PRESENCE_INFO, INVALID_ADDRESSABLE_TYPE, NO_ADDRESSABLE_REFERENCE_OR_FALLBACK
	}
}
