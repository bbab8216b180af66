/*
 * Turns the "dnd" entry of a push bundle into a DoNotDisturb. It rejects a missing entry or any
 * value other than the exact strings "true" and "false".
 */
package com.ixrivik.android.pushmessages;

import android.os.Bundle;

import com.ixrivik.restclient.model.DoNotDisturb;
import com.ixrivik.restclient.validation.ValidationException;

public class DoNotDisturbPushReaderAndValidator implements PushMessageReaderAndValidator<DoNotDisturb> {

    @Override
    public DoNotDisturb readAndValidatePushMessage(Bundle data) throws ValidationException {
        String dndStatus = data.getString("dnd");
        if (dndStatus == null) {
            throw new ValidationException(DoNotDisturbValidationErrorType.NO_DND_STATUS);
        }
        // This check is stricter than Boolean.valueOf. For example, "TRUE" or "1" fails here with
        // INVALID_DND_STATUS, while "true" passes and yields true.
        if (!dndStatus.equals("true") && !dndStatus.equals("false")) {
            throw new ValidationException(DoNotDisturbValidationErrorType.INVALID_DND_STATUS);
        }
        return new DoNotDisturb(Boolean.valueOf(dndStatus));
    }

    public enum DoNotDisturbValidationErrorType implements ValidationException.ValidationErrorType {
        NO_DND_STATUS, INVALID_DND_STATUS;
    }
}
