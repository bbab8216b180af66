/*
 * Receives invalid objects with their exception; Validator's removal pass calls
 * logAndReportInvalidObject with isRemoved set to true.
 */
package com.ixrivik.restclient.validation;

public interface ValidationLogger
{
	public void logAndReportInvalidObject(Validateable validateable, boolean isRemoved, ValidationException validationException);
	public void logInvalidObject(Validateable validateable, boolean isRemove, ValidationException validationException);
}
