/*
 * Validates an XCCAppointment in a fixed order: start and end times, subject, user status,
 * participants, then recurrence, so the first failing check decides the error type. Participants
 * are first validated one by one through a shared AppointmentParticipantValidator. The list must
 * then be non-empty unless the validator was built for summaries. Finally it is checked for
 * duplicate addressable references. The two static helpers are shared by every instance, and the
 * only per-instance state is the summary flag.
 */
package com.ixrivik.restclient.validation;

import com.ixrivik.restclient.model.AddressableReference;
import com.ixrivik.restclient.model.AppointmentParticipant;
import com.ixrivik.restclient.model.Recurrence;
import com.ixrivik.restclient.model.UserStatus;
import com.ixrivik.restclient.model.XCCAppointment;
import com.ixrivik.restclient.validation.ValidationException.ValidationErrorType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AppointmentValidator extends Validator<XCCAppointment>
{
	private final static ValidatorHelper<AppointmentParticipant> PARTICIPANT_VALIDATOR = new ValidatorHelper<AppointmentParticipant>(new AppointmentParticipantValidator());
	private final static ValidatorHelper<Recurrence> RECURRENCE_VALIDATOR = new ValidatorHelper<Recurrence>(new RecurrenceValidator());
	
	private final boolean isAppointmentSummary;
	
	public AppointmentValidator()
	{
		this(false);
	}
	
	/**
	 * Passing true relaxes the participant rule so an appointment summary may have an empty
	 * participant list; all other checks stay the same.
	 */
	public AppointmentValidator(boolean isAppointmentSummary)
	{
		this.isAppointmentSummary = isAppointmentSummary;
	}
	
	@Override
	protected void validateObject(XCCAppointment appointment) throws ValidationException
	{
		validateDateAndTime(appointment.getStartTime(), appointment.getEndTime());
		ValidatorHelper.validateNotNull(appointment.getSubject(), AppointmentValidationErrorType.SUBJECT_NULL);
		// NO_STATUS is supplied as the default value for the user status check.
		ValidatorHelper.validateEnumNotNullOrDefault(appointment.getUserStatus(), UserStatus.NO_STATUS, AppointmentValidationErrorType.USER_STATUS_INVALID);
		validateParticipants(appointment.getParticipants());
		RECURRENCE_VALIDATOR.validate(appointment.getRecurrence(), AppointmentValidationErrorType.RUCURRENCE_INVALID);
	}

	private void validateParticipants(List<AppointmentParticipant> participants) throws ValidationException
	{
		ValidatorHelper.validateList(PARTICIPANT_VALIDATOR, participants, AppointmentValidationErrorType.APPOINTMENT_PARTICIPANTS_NULL, AppointmentValidationErrorType.APPOINTMENT_PARTICIPANT_INVALID);
		if(!isAppointmentSummary) ValidatorHelper.validateListNotEmpty(participants, AppointmentValidationErrorType.APPOINTMENT_PARTICIPANTS_EMPTY);
		validateNoDuplicateAppointmentParticipants(participants);
	}

	private void validateNoDuplicateAppointmentParticipants(List<AppointmentParticipant> participants) throws ValidationException
	{
		// The loop assumes participants is non-null; the preceding validateList call is handed
		// APPOINTMENT_PARTICIPANTS_NULL for that case.
		List<AddressableReference> addressableReferences = new ArrayList<>();
		for(AppointmentParticipant participant : participants) addressableReferences.add(participant.getAddressableReference());
		ValidatorHelper.validateListNoDuplicateEntries(addressableReferences, AppointmentValidationErrorType.APPOINTMENT_PARTICIPANTS_WITH_DUPLICATES);
	}

	private void validateDateAndTime(Calendar firstDate, Calendar lastDate) throws ValidationException
	{
		// Both argument strings are built before either null check, and getTimeString prints null
		// for a missing side, so the extra info shows both times, e.g. "StartTime: null & EndTime:
		// ...".
		ValidatorHelper.validateNotNull(firstDate, AppointmentValidationErrorType.START_OR_END_TIME_NULL, getStartAndEndTimeString(firstDate, lastDate));
		ValidatorHelper.validateNotNull(lastDate, AppointmentValidationErrorType.START_OR_END_TIME_NULL, getStartAndEndTimeString(firstDate, lastDate));
		
		// Calendar.after is strict, so an appointment whose start equals its end passes, while
		// start 10:00 with end 09:00 fails.
		if(firstDate.after(lastDate)) throw new ValidationException(AppointmentValidationErrorType.FIRST_DATE_AFTER_END_DATE);
	}
	
	private String getStartAndEndTimeString(Calendar firstDate, Calendar lastDate)
	{
		return "StartTime: " + getTimeString(firstDate) + " & " +
				"EndTime: " + getTimeString(lastDate);
	}
	
	private String getTimeString(Calendar date)
	{
		if(date != null) return date.getTime().toString();
		return "null";
	}
	
	public static enum AppointmentValidationErrorType implements ValidationErrorType
	{
		START_OR_END_TIME_NULL, FIRST_DATE_AFTER_END_DATE, SUBJECT_NULL, USER_STATUS_INVALID, APPOINTMENT_PARTICIPANTS_NULL, APPOINTMENT_PARTICIPANTS_EMPTY, APPOINTMENT_PARTICIPANT_INVALID, APPOINTMENT_PARTICIPANTS_WITH_DUPLICATES, RUCURRENCE_INVALID
	}
}
