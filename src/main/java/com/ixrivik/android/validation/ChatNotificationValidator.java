/*
 * Validates a pushed chat notification field by field: the session type, the chat and session
 * oids, the client id, the message and the date. It then checks the session addressable and the
 * sender through PushedAddressableValidator. An attachment is optional, but if one is present it
 * must carry an oid and a name.
 */
package com.ixrivik.android.validation;

import com.ixrivik.android.model.PushedAddressable;
import com.ixrivik.android.model.notification.ChatNotification;
import com.ixrivik.restclient.model.Attachment;
import com.ixrivik.restclient.validation.ValidationException;
import com.ixrivik.restclient.validation.Validator;
import com.ixrivik.restclient.validation.ValidatorHelper;

public class ChatNotificationValidator extends Validator<ChatNotification> {

    /**
     * Static, so one wrapper around PushedAddressableValidator is shared by every instance of this
     * class. Each call passes its own error type, so a nested failure names which addressable was
     * bad.
     */
    private static final ValidatorHelper<PushedAddressable> PUSHED_ADDRESSABLE_VALIDATOR = new ValidatorHelper<>(new PushedAddressableValidator());

    @Override
    protected void validateObject(ChatNotification chatNotification) throws ValidationException {
        ValidatorHelper.validateEnumNotNull(chatNotification.getChatSessionType(), ChatNotificationValidationErrorType.INVALID_CHAT_SESSION_TYPE);
        // Oids must be non-empty, while the client id, message and date below are only checked for
        // null.
        ValidatorHelper.validateStringNotNullOrEmpty(chatNotification.getChatOid(), ChatNotificationValidationErrorType.INVALID_CHAT_OID);
        ValidatorHelper.validateStringNotNullOrEmpty(chatNotification.getSessionOid(), ChatNotificationValidationErrorType.INVALID_SESSION_OID);
        // A missing client id is reported under INVALID_CLIENT_OID.
        ValidatorHelper.validateNotNull(chatNotification.getClientId(), ChatNotificationValidationErrorType.INVALID_CLIENT_OID);
        ValidatorHelper.validateNotNull(chatNotification.getMessage(), ChatNotificationValidationErrorType.INVALID_CHAT_MESSAGE);
        ValidatorHelper.validateNotNull(chatNotification.getDate(), ChatNotificationValidationErrorType.INVALID_DATE);

        PUSHED_ADDRESSABLE_VALIDATOR.validate(chatNotification.getSessionAddressable(), ChatNotificationValidationErrorType.INVALID_CHAT_ADDRESSABLE);
        // The sender is reported as INVALID_CHAT_CREATOR, which keeps it distinct from a bad
        // session addressable.
        PUSHED_ADDRESSABLE_VALIDATOR.validate(chatNotification.getChatSender(), ChatNotificationValidationErrorType.INVALID_CHAT_CREATOR);

        validateChatNotificationAttachment(chatNotification.getAttachment());
    }

    private void validateChatNotificationAttachment(Attachment attachment) throws ValidationException {
        // A null attachment is allowed and skips both checks. A present attachment needs a
        // non-empty oid, while its common name only has to be non-null, so "" passes.
        if (attachment != null) {
            ValidatorHelper.validateStringNotNullOrEmpty(attachment.getOid(), ChatNotificationValidationErrorType.INVALID_ATTACHMENT_OID);
            ValidatorHelper.validateNotNull(attachment.getCommonName(), ChatNotificationValidationErrorType.INVALID_ATTACHMENT_NAME);
        }
    }

    public enum ChatNotificationValidationErrorType implements ValidationException.ValidationErrorType {
        INVALID_CHAT_SESSION_TYPE, INVALID_CHAT_OID, INVALID_SESSION_OID, INVALID_CLIENT_OID, INVALID_CHAT_MESSAGE, INVALID_DATE, INVALID_CHAT_ADDRESSABLE, INVALID_CHAT_CREATOR, INVALID_ATTACHMENT_OID, INVALID_ATTACHMENT_NAME
    }
}
