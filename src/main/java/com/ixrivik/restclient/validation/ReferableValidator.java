package com.ixrivik.restclient.validation;

import com.ixrivik.restclient.model.Referable;
import com.ixrivik.restclient.validation.ValidationException.ValidationErrorType;

/**
 * Full Referable check: the IxrivikObject rules, then a common name and a non-null icon id.
 */
public class ReferableValidator extends Validator<Referable>
{
	@Override
	protected void validateObject(Referable referable) throws ValidationException
	{
		BaseValidator.validateIxrivikObject(referable, this);
		BaseValidator.validateCommonName(referable, this);
		ValidatorHelper.validateNotNull(referable.getIconId(), ReferableValidationErrorType.INVALID_ICON_ID);
	}
	
	public static enum ReferableValidationErrorType implements ValidationErrorType
	{
		INVALID_ICON_ID
	}
}
