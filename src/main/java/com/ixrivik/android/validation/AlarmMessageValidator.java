/*
 * Checks that an alarm message has a title, a body and a reference whose oid and name are both
 * non-empty.
 */
package com.ixrivik.android.validation;

import com.ixrivik.android.model.AlarmMessage;
import com.ixrivik.restclient.validation.ValidationException;
import com.ixrivik.restclient.validation.Validator;
import com.ixrivik.restclient.validation.ValidatorHelper;

public class AlarmMessageValidator extends Validator<AlarmMessage> {

    @Override
    protected void validateObject(AlarmMessage alarmMessage) throws ValidationException {
        // Title and message only need to be non-null, so empty strings pass. The reference's oid
        // and name, checked below, must also be non-empty.
        ValidatorHelper.validateNotNull(alarmMessage.getTitle(), AlarmMessageValidationErrorType.NO_TITLE);
        ValidatorHelper.validateNotNull(alarmMessage.getMessage(), AlarmMessageValidationErrorType.NO_MESSAGE);
        AlarmMessage.AlarmReference alarmReference = alarmMessage.getAlarmReference();
        // The reference is checked before its fields are read. This relies on validateNotNull
        // throwing, so that a missing reference is reported as NO_REFERENCE instead of reaching
        // getOid.
        ValidatorHelper.validateNotNull(alarmReference, AlarmMessageValidationErrorType.NO_REFERENCE);
        ValidatorHelper.validateStringNotNullOrEmpty(alarmReference.getOid(), AlarmMessageValidationErrorType.INVALID_REFERENCE_OID);
        ValidatorHelper.validateStringNotNullOrEmpty(alarmReference.getName(), AlarmMessageValidationErrorType.INVALID_REFERENCE_NAME);
    }

    public enum AlarmMessageValidationErrorType implements ValidationException.ValidationErrorType {
        NO_TITLE, NO_MESSAGE, NO_REFERENCE, INVALID_REFERENCE_OID, INVALID_REFERENCE_NAME
    }
}
