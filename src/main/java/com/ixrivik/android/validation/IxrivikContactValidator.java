/*
 * Checks a contact's optional name and, for contacts that are neither default nor anonymous, the
 * validity of its phone number.
 */
package com.ixrivik.android.validation;

import com.ixrivik.android.model.PhoneNumber;
import com.ixrivik.android.model.IxrivikContact;
import com.ixrivik.restclient.validation.ValidationException;
import com.ixrivik.restclient.validation.Validator;
import com.ixrivik.restclient.validation.ValidatorHelper;

public class IxrivikContactValidator extends Validator<IxrivikContact> {

    @Override
    protected void validateObject(IxrivikContact ixrivikContact) throws ValidationException {
        // The name may be null, but if it is present it must not be empty.
        ValidatorHelper.validateStringNotEmptyWhenNotNull(ixrivikContact.getName(), IxrivikContactValidationErrorType.INVALID_NAME);

        // Default and anonymous contacts skip the phone check entirely. An anonymous contact with
        // an invalid number therefore still passes.
        if (!ixrivikContact.isDefault() && !ixrivikContact.isAnonymous()) {
            PhoneNumber pn = ixrivikContact.getPhoneNumber();
            if (!pn.isValid()) {
                // The number's text is attached to the exception so the failure shows which value
                // was rejected.
                throw new ValidationException(IxrivikContactValidationErrorType.INVALID_PHONE_NUMBER, pn.toString());
            }
        }
    }

    public enum IxrivikContactValidationErrorType implements ValidationException.ValidationErrorType {
        INVALID_NAME, INVALID_PHONE_NUMBER;
    }
}
