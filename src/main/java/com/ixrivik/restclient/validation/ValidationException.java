/*
 * Carries a ValidationErrorType, optional extra-info strings and, through initCause, an optional
 * chain of causes built as validators nest. getMessage gives a compact form, and
 * getExtendedMessage gives one that recurses through ValidationException causes. isOfType lets
 * callers match the error type together with the exact type chain of nested causes. equals
 * compares type, extra info and cause, while hashCode uses only type and extra info, which still
 * gives equal objects equal hashes.
 */
package com.ixrivik.restclient.validation;

import java.util.Arrays;

public class ValidationException extends Exception
{
	private final ValidationErrorType validationErrorType;
	private final String[] extraInfo;
	
	/**
	 * Used for unexpected failures: the generic VALIDATION_FAILED type plus the validator's simple
	 * class name.
	 */
	public ValidationException(Validator validator)
	{
		this(BaseValidationErrorType.VALIDATION_FAILED, "found in " + validator.getClass().getSimpleName());
	}

	public ValidationException(ValidationErrorType validationErrorType)
	{
		// The empty string is skipped when messages are built, so such an exception shows no extra
		// info.
		this(validationErrorType, "");
	}
	
	public ValidationException(ValidationErrorType validationErrorType, String... extraInfos)
	{
		this.validationErrorType = validationErrorType;
		this.extraInfo = extraInfos;
	}
	
	public ValidationErrorType getValidationErrorType()
	{
		return validationErrorType;
	}
	
	@Override
	public String getMessage()
	{
		return getCompactMessage();
	}
	
	/**
	 * Throwable's own detail message becomes a prefix only when it is non-empty. Example:
	 * INVALID_OID with "From validator: ReferableValidator" gives "INVALID_OID, From validator:
	 * ReferableValidator".
	 */
	private String getCompactMessage()
	{
		String superMsg = super.getMessage();
		String prefix = superMsg != null && !superMsg.isEmpty() ? superMsg + ": " : "";

		return prefix + validationErrorType + getExtraInfoString();
	}
	
	@Override
	public String toString()
	{
		return super.toString();
	}
	
	/**
	 * Example: SUBJECT_NULL with no extra info and no cause gives
	 * "ValidationException[AppointmentValidationErrorType = SUBJECT_NULL]".
	 */
	public String getExtendedMessage()
	{
		return this.getClass().getSimpleName() + "[" + getValidationErrorTypeString() + getExtraInfoString() + getCauseString() + "]";
	}
	
	private String getValidationErrorTypeString()
	{
		return validationErrorType.getClass().getSimpleName() + " = " + validationErrorType;
	}
	
	private String getExtraInfoString()
	{
		StringBuilder sb = new StringBuilder();
		for (String info : extraInfo)
		{
			if(info.isEmpty()) continue;
			sb.append(", ").append(info);
		}
		return sb.toString();
	}
	
	private String getCauseString()
	{
		return this.getCause() != null ? ", Caused by " + getCauseMessage() : "";
	}
	
	private String getCauseMessage()
	{
		Throwable cause = this.getCause();
		return cause instanceof ValidationException ? ((ValidationException)cause).getExtendedMessage() : cause.getMessage();
	}
	
	/**
	 * Example: take an exception of type INVALID_REFERABLE caused by one of type INVALID_ICON_ID,
	 * which is in turn caused by a NullPointerException. The chain holds exactly one
	 * ValidationException cause, so isOfType(INVALID_REFERABLE, INVALID_ICON_ID) is true while
	 * isOfType(INVALID_REFERABLE) is false.
	 */
	public boolean isOfType(ValidationErrorType validationErrorType, ValidationErrorType... causes)
	{
		ValidationErrorType selfValidationErrorType = getValidationErrorType();
		return selfValidationErrorType != null &&
				selfValidationErrorType.equals(validationErrorType) &&
				isCorrectNumberOfCauses(causes) &&
				isCorrectCauseTypes(causes);
	}

	private boolean isCorrectNumberOfCauses(ValidationErrorType[] causes)
	{
		int causeCount = 0;
		Throwable cause = this.getCause();
		while (cause != null && cause instanceof ValidationException)
		{
			cause = cause.getCause();
			causeCount++;
		}
		return causeCount == causes.length;
	}

	private boolean isCorrectCauseTypes(ValidationErrorType[] causes)
	{
		Throwable cause = this.getCause();
		for (ValidationErrorType expectedCause : causes)
		{
			if (!(cause instanceof ValidationException && expectedCause.equals(((ValidationException) cause).getValidationErrorType()))) return false;
			cause = cause.getCause();
		}
		return true;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		ValidationException that = (ValidationException) obj;

		return !(!validationErrorType.equals(that.validationErrorType) || !Arrays.equals(extraInfo, that.extraInfo) || !equalsCause(that.getCause()));
	}
	
	private boolean equalsCause(Throwable thatCause) {
		Throwable thisCause = this.getCause();

		if(thisCause == thatCause) return true;
		if(thatCause == null || thisCause == null || thisCause.getClass() != thatCause.getClass()) return false;
		return thisCause.equals(thatCause);
	}
	
	@Override
	public int hashCode()
	{
		int result = validationErrorType.hashCode();
		result = 31 * result + Arrays.hashCode(extraInfo);
		return result;
	}
	
	public static interface ValidationErrorType
	{
		//Marker interface
	}
	
	public static enum BaseValidationErrorType implements ValidationErrorType
	{
		VALIDATION_FAILED
	}
}
