/*
 * Checks a pushed addressable's oid and name, and relaxes the name rule for addressables marked
 * incomplete.
 */
package com.ixrivik.android.validation;

import com.ixrivik.android.model.PushedAddressable;
import com.ixrivik.restclient.validation.ValidationException;
import com.ixrivik.restclient.validation.Validator;
import com.ixrivik.restclient.validation.ValidatorHelper;

public class PushedAddressableValidator extends Validator<PushedAddressable> {

    @Override
    protected void validateObject(PushedAddressable pushedAddressable) throws ValidationException {
        // An incomplete addressable only needs a non-null name, while a complete one needs a
        // non-empty name. For example, a name of "" passes when incomplete but fails with
        // INVALID_NAME when complete.
        if (pushedAddressable.isIncompleteAddressable()) {
            ValidatorHelper.validateNotNull(pushedAddressable.getName(), PushedAddressableValidationErrorType.INVALID_NAME);
        } else {
            ValidatorHelper.validateStringNotNullOrEmpty(pushedAddressable.getName(), PushedAddressableValidationErrorType.INVALID_NAME);
        }
        // The oid must be non-empty in both cases, and it is checked after the name.
        ValidatorHelper.validateStringNotNullOrEmpty(pushedAddressable.getOid(), PushedAddressableValidationErrorType.INVALID_OID);
    }

    public enum PushedAddressableValidationErrorType implements ValidationException.ValidationErrorType {
        INVALID_OID, INVALID_NAME;
    }

}
