/*
 * Requires a ChatMessage to carry a non-null chat status and a non-null client id, checking status
 * first, so a message missing both reports NULL_CHAT_STATUS.
 */
package com.ixrivik.restclient.validation;

import com.ixrivik.restclient.model.ChatMessage;
import com.ixrivik.restclient.validation.ValidationException.ValidationErrorType;

public class ChatMessageValidator extends Validator<ChatMessage>
{
	@Override
	protected void validateObject(ChatMessage message) throws ValidationException
	{
		// The single-argument constructor stores an empty extra info, which getExtraInfoString
		// skips.
		if(message.getChatStatus() == null) throw new ValidationException(ChatMessageValidationErrorType.NULL_CHAT_STATUS);
		if(message.getClientId() == null) throw new ValidationException(ChatMessageValidationErrorType.NULL_CLIENT_ID);
	}
	
	public static enum ChatMessageValidationErrorType implements ValidationErrorType
	{
		INVALID_COMMUNICATION, NULL_MESSAGE, NULL_CHAT_STATUS, NULL_CLIENT_ID
	}
}
