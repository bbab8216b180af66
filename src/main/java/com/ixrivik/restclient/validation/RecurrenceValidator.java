/*
 * Checks a Recurrence only when isRecurrence() is true; any other recurrence passes untouched. The
 * order is first date, then termination-specific dates or count, then interval, then weekday rules
 * for weekly recurrences, and the first failure is thrown. validateDate compares against the first
 * date, which is known to be non-null by then.
 */
package com.ixrivik.restclient.validation;

import com.ixrivik.restclient.model.Recurrence;
import com.ixrivik.restclient.validation.ValidationException.ValidationErrorType;

import java.util.Calendar;

public class RecurrenceValidator extends Validator<Recurrence>
{
	@Override
	protected void validateObject(Recurrence recurrence)
			throws ValidationException
	{
		if (recurrence.isRecurrence())
		{
			Calendar firstDate = recurrence.getFirstDate();
			
			if (firstDate == null)
				throw new ValidationException(RecurrenceValidationErrorType.NULL_FIRST_DATE);
			
			validateBasedOnTerminationType(recurrence, recurrence.getTerminationType());

			// Zero passes; only negative intervals are rejected.
			if (recurrence.getInterval() < 0)
				throw new ValidationException(RecurrenceValidationErrorType.INTERVAL_TOO_LOW);
			
			if (recurrence.getRecurrenceType() == Recurrence.RecurrenceType.WEEKLY)
			{
				Recurrence.WeekRecurrences wr = recurrence.getWeekRecurrences();
				
				if( ! wr.hasAtLeastOneWeekRecurrence())
					throw new ValidationException(RecurrenceValidationErrorType.WEEK_RECURRENCE_WITHOUT_WEEK_DAYS);
				
				// The first date's Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday, must be
				// one of the recurrence days, e.g. a first date on a Tuesday with only Monday set
				// fails.
				if(! wr.isRecurrentOnDay(firstDate.get(Calendar.DAY_OF_WEEK)))
					throw new ValidationException(RecurrenceValidationErrorType.FIRST_DATE_CONFLICTING_WITH_WEEK_RECURRENCES);
			}
			// TODO add more validations
		}
	}

	private void validateBasedOnTerminationType(Recurrence recurrence, Recurrence.TerminationType terminationType)
			throws ValidationException
	{
		// Every type except FOREVER, including a null termination type, needs a last date that is
		// not before the first date. END_DATE also needs a termination date. COUNT also needs a
		// count of at least 1, checked after the last date.
		if (terminationType != Recurrence.TerminationType.FOREVER)
		{
			validateDate(recurrence.getLastDate(), recurrence,
					RecurrenceValidationErrorType.NULL_LAST_DATE,
					RecurrenceValidationErrorType.LAST_DATE_BEFORE_FIRST_DATE);
		}
		
		if (terminationType == Recurrence.TerminationType.END_DATE)
		{
			validateDate(recurrence.getTerminationDate(), recurrence,
					RecurrenceValidationErrorType.NULL_TERMINATION_DATE,
					RecurrenceValidationErrorType.TERMINATION_DATE_BEFORE_FIRST_DATE);
		}
		
		if (terminationType == Recurrence.TerminationType.COUNT)
		{
			if (recurrence.getCount() < 1)
				throw new ValidationException(RecurrenceValidationErrorType.COUNT_TOO_LOW);
		}
	}

	private void validateDate(Calendar date, Recurrence recurrence, RecurrenceValidationErrorType nullErrorType, RecurrenceValidationErrorType beforeFirstDateErrorType)
			throws ValidationException {
		
		if (date == null)
		{
			throw new ValidationException(nullErrorType);
		}
		
		// Calendar.before is strict, so a date equal to the first date passes.
		if (date.before(recurrence.getFirstDate()))
		{
			throw new ValidationException(beforeFirstDateErrorType);
		}
	}

	public static enum RecurrenceValidationErrorType implements ValidationErrorType	
	{
		NULL_FIRST_DATE,
		NULL_LAST_DATE,
		LAST_DATE_BEFORE_FIRST_DATE,
		NULL_TERMINATION_DATE,
		TERMINATION_DATE_BEFORE_FIRST_DATE,
		COUNT_TOO_LOW,
		INTERVAL_TOO_LOW,
		WEEK_RECURRENCE_WITHOUT_WEEK_DAYS,
		FIRST_DATE_CONFLICTING_WITH_WEEK_RECURRENCES,
	}
}
