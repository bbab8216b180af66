/*
 * Base for the model validators. validate rejects null with OBJECT_NULL and delegates to the
 * subclass's validateObject. Any other exception becomes a VALIDATION_FAILED ValidationException
 * naming the validator, with the original as cause. The list methods call validate per element,
 * either stopping at the first failure or collecting failures and removing them afterwards.
 */
package com.ixrivik.restclient.validation;

import com.ixrivik.restclient.validation.ValidationException.ValidationErrorType;

import java.util.ArrayList;
import java.util.List;

public abstract class Validator<T extends Validateable>
{
	protected ValidationLogger validationLogger;

	public void validate(T validateable) throws ValidationException
	{
		try
		{
			if (validateable == null)
				throw new ValidationException(ObjectValidationErrorType.OBJECT_NULL);
			
			validateObject(validateable);
		} 
		catch (ValidationException validationException)
		{
			throw validationException;
		} 
		catch (Exception e)
		{
			ValidationException validationException = new ValidationException(this);
			validationException.initCause(e);
			throw validationException;
		}
	}

	public void validateList(List<T> validateables) throws ValidationException
	{
		validateIterable(validateables);
	}

	public void validateListAndRemoveInvalidObjects(List<T> validateables, ValidationLogger validationLogger)
	{
		// The logger is kept in the field and must be non-null, since the default onObjectRemoved
		// calls it for every invalid element.
		this.validationLogger = validationLogger;
		ArrayList<T> objectsToBeRemoved = new ArrayList<>();	
		
		for (T validateable : validateables)
		{
			try
			{
				validate(validateable);
			} catch (ValidationException validationException)
			{
				objectsToBeRemoved.add(validateable);
				onObjectRemoved(validationLogger, validateable, validationException);
			}
		}
		// Removal happens after the loop because changing the list while iterating it would throw
		// ConcurrentModificationException. removeAll uses equals, so every element equal to an
		// invalid one is removed too.
		validateables.removeAll(objectsToBeRemoved);
	}
	
	protected void onObjectRemoved(ValidationLogger validationLogger, T validateable, ValidationException validationException)
	{
		validationLogger.logAndReportInvalidObject(validateable, true, validationException);
	}

	public void validateIterable(Iterable<T> validateables) throws ValidationException
	{
		for (T validateable : validateables)
		{
			validate(validateable);
		}
	}

	protected abstract void validateObject(T validateable) throws ValidationException;
	
	public static enum ObjectValidationErrorType implements ValidationErrorType
	{
		OBJECT_NULL
	}
}
