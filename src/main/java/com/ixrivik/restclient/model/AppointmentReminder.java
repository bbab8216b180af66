/*
 * An immutable appointment reminder holding a preset choice and the reminder's date and time, both
 * fixed at construction.
 */
package com.ixrivik.restclient.model;

import java.util.Calendar;

public class AppointmentReminder extends IxrivikObject
{
	private final ReminderDateEnum reminderDateEnum;
	/**
	 * The Calendar is kept as passed in, and the getter returns that same object.
	 */
	private final Calendar         reminderDateTime;

	/**
	 * Uses DEFAULT_OID when no oid is given.
	 */
	public AppointmentReminder(ReminderDateEnum reminderDateEnum, Calendar reminderDateTime)
	{
		this(DEFAULT_OID, reminderDateEnum, reminderDateTime);
	}

	public AppointmentReminder(String oid, ReminderDateEnum reminderDateEnum, Calendar reminderDateTime)
	{
		super(oid, IxrivikObjectType.XCCAppointmentReminder);
		this.reminderDateEnum = reminderDateEnum;
		this.reminderDateTime = reminderDateTime;
	}

	public ReminderDateEnum getReminderDateEnum()
	{
		return reminderDateEnum;
	}

	public Calendar getReminderDateTime()
	{
		return reminderDateTime;
	}

	/**
	 * Five named presets plus MANUAL.
	 */
	public enum ReminderDateEnum
	{
		_10_MINUTES,
		_30_MINUTES,
		_1_HOUR,
		_3_HOURS,
		_1_DAY,
		MANUAL
	}
}
