/*
 * Models a calendar appointment that can only be made through its nested Builder, because the
 * constructor is private. A Builder starts either from start and end times plus defaults, or from
 * an existing appointment, and its setters return the Builder so calls can be chained. build()
 * copies the Builder's current values into a new instance, in which every field but comment is
 * final. equals, hashCode and toString combine the inherited Entity state with the appointment's
 * own fields.
 */
package com.ixrivik.restclient.model;

import com.ixrivik.restclient.util.DateFormatter;
import com.ixrivik.restclient.util.Objects;
import com.ixrivik.restclient.util.IxrivikCalendarUtil;
import com.ixrivik.restclient.validation.Validateable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class XCCAppointment extends Entity implements Validateable {

	public static class Builder {

		/**
		 * Every field except startTime and endTime has a default, so a Builder made from just the
		 * two times can build at once.
		 */
		private String oid = IxrivikObject.DEFAULT_OID;
		private String commonName = "";

		private Entity.AccessPermissions permissions = Entity.DEFAULT_ACCESS_PERMISSIONS;
		private String subject = "";

		private Calendar startTime;
		private Calendar endTime;
		private boolean allStartDay = false;
		private boolean allEndDay = false;

		private String location = "";
		private boolean isInternal = true;
		/**
		 * New appointments default to the AT_APPOINTMENT user status.
		 */
		private UserStatus userStatus = UserStatus.AT_APPOINTMENT;
		/**
		 * Each Builder creates its own lists, but build() passes these same list objects to the
		 * appointment, so two appointments built from one Builder share them.
		 */
		private List<AppointmentParticipant> participants = new ArrayList<AppointmentParticipant>();
		private List<XCCCalendar> calendars = new ArrayList<XCCCalendar>();
		private List<AppointmentReminder> reminders = new ArrayList<AppointmentReminder>();
		private Comment comment = new Comment();
		/**
		 * recurrence and hasRecurrence are set independently: setRecurrence leaves the flag alone,
		 * and isRecurrent reads the Recurrence object rather than the flag.
		 */
		private Recurrence recurrence = Recurrence.getNoRecurrence();
        private boolean hasRecurrence;

		/**
		 * Takes references from the source appointment rather than copies, so its lists, Calendars
		 * and comment are shared with anything built here; adding a participant through either
		 * appointment shows in both.
		 */
		public Builder(XCCAppointment a) {
			this.oid = a.getOid();
			this.commonName = a.getCommonName();
			this.permissions = a.getPermissions();
			this.startTime = a.getStartTime();
			this.endTime = a.getEndTime();
			this.subject = a.getSubject();
			this.allStartDay = a.isAllStartDay();
			this.allEndDay = a.isAllEndDay();
			this.location = a.getLocation();
			this.isInternal = a.isInternal();
			this.userStatus = a.getUserStatus();
			this.participants = a.getParticipants();
			this.calendars = a.getCalendars();
			this.reminders = a.getReminders();
			this.comment = a.getComment();
			this.recurrence = a.getRecurrence();
			this.hasRecurrence = a.isHasRecurrence();
		}

		/**
		 * The times are stored as given, with no check for null or for start after end.
		 */
		public Builder(Calendar startTime, Calendar endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		public Builder setStartTime(Calendar startTime) {
			this.startTime = startTime;
			return this;
		}

		public Builder setEndTime(Calendar endTime) {
			this.endTime = endTime;
			return this;
		}

		public Builder setOid(String oid) {
			this.oid = oid;
			return this;
		}

		public Builder setCommonName(String commonName) {
			this.commonName = commonName;
			return this;
		}

		public Builder setSubject(String subject) {
			this.subject = subject;
			return this;
		}

		public Builder setAllStartDay(boolean allStartDay) {
			this.allStartDay = allStartDay;
			return this;
		}

		public Builder setAllEndDay(boolean allEndDay) {
			this.allEndDay = allEndDay;
			return this;
		}

		/**
		 * Sets both flags together; isAllDay is true only when both are true.
		 */
		public Builder setAllDay(boolean allDay) {
			setAllStartDay(allDay);
			setAllEndDay(allDay);
			return this;
		}

        /**
         * Derives each flag from the times held at the moment of the call, so call it after
         * setStartTime and setEndTime, or the flags go stale. A start at the beginning of a day
         * and an end mid-day give allStartDay true, allEndDay false and isAllDay false.
         */
        public Builder setAllDayBasedOnStartAndEndTimes() {
            setAllStartDay(IxrivikCalendarUtil.isStartOfDay(this.startTime));
            setAllEndDay(IxrivikCalendarUtil.isEndOfDay(this.endTime));
            return this;
        }

		public Builder setLocation(String location) {
			this.location = location;
			return this;
		}

		public Builder setInternal(boolean isInternal) {
			this.isInternal = isInternal;
			return this;
		}

		public Builder setUserStatus(UserStatus userStatus) {
			this.userStatus = userStatus;
			return this;
		}

		public Builder setParticipants(List<AppointmentParticipant> participants) {
			this.participants = participants;
			return this;
		}

		public Builder setCalendars(List<XCCCalendar> calendars) {
			this.calendars = calendars;
			return this;
		}

		public Builder setReminders(List<AppointmentReminder> reminders) {
			this.reminders = reminders;
			return this;
		}

		public Builder setComment(Comment comment) {
			this.comment = comment;
			return this;
		}

		public Builder setRecurrence(Recurrence recurrence) {
			this.recurrence = recurrence;
			return this;
		}

		/**
		 * The boxed Boolean is unboxed into a primitive field, so passing null throws a
		 * NullPointerException.
		 */
		public Builder setHasReccurence(Boolean hasRecurrence) {
			this.hasRecurrence = hasRecurrence;
            return this;
        }

		/**
		 * Each call creates a new appointment from the current values, so one Builder can produce
		 * several variants.
		 */
		public XCCAppointment build() {
			return new XCCAppointment(this);
		}
	}

	private final String subject;
	private final Calendar startTime;
	private final Calendar endTime;
	private final boolean allStartDay;
	private final boolean allEndDay;
	private final String location;
	private final boolean isInternal;
	private final List<AppointmentParticipant> participants;
	private final UserStatus userStatus;
	private final List<XCCCalendar> calendars;
	private final List<AppointmentReminder> reminders;
	/**
	 * The only non-final field, so setComment can replace it after the appointment is built.
	 */
	private Comment comment;
	private final Recurrence recurrence;
	private final boolean hasRecurrence;

	/**
	 * Permissions are applied through the inherited setter after the Entity constructor has run.
	 */
	private XCCAppointment(Builder builder) {
		super(builder.oid, IxrivikObjectType.XCCAppointment, builder.commonName);
		this.setPermissions(builder.permissions);
		this.subject = builder.subject;
		this.startTime = builder.startTime;
		this.endTime = builder.endTime;
		this.allStartDay = builder.allStartDay;
		this.allEndDay = builder.allEndDay;
		this.location = builder.location;
		this.isInternal = builder.isInternal;
		this.participants = builder.participants;
		this.userStatus = builder.userStatus;
		this.calendars = builder.calendars;
		this.reminders = builder.reminders;
		this.comment = builder.comment;
		this.recurrence = builder.recurrence;
		this.hasRecurrence = builder.hasRecurrence;
	}

	public boolean isHasRecurrence() {
		return hasRecurrence;
	}

	public String getSubject() {
		return this.subject;
	}

	public Calendar getStartTime() {
		return this.startTime;
	}

	public Calendar getEndTime() {
		return this.endTime;
	}

	public boolean isAllStartDay() {
		return this.allStartDay;
	}

	public boolean isAllEndDay() {
		return this.allEndDay;
	}

	/**
	 * toString uses this to choose between a date-only format and a full timestamp.
	 */
	public boolean isAllDay() {
		return isAllStartDay() && isAllEndDay();
	}

	public String getLocation() {
		return this.location;
	}

	public boolean isInternal() {
		return this.isInternal;
	}

    /**
     * Whether the appointment has a recurrence.
     *
     * @return true if the appointment has a recurrence
     */
    public boolean isRecurrent() {
        // Requires a non-null recurrence; the Builder defaults to Recurrence.getNoRecurrence(),
        // but a null passed to setRecurrence makes this call throw.
        return this.getRecurrence().isRecurrence();
    }

	public UserStatus getUserStatus() {
		return this.userStatus;
	}

	public List<AppointmentParticipant> getParticipants() {
		return participants;
	}

	public List<XCCCalendar> getCalendars() {
		return calendars;
	}

	public List<AppointmentReminder> getReminders() {
		return reminders;
	}

	public Comment getComment() {
		return comment;
	}

	public void setComment(Comment comment) {
		this.comment = comment;
	}

	public Recurrence getRecurrence() {
		return recurrence;
	}

    @Override
    public String toString() {
        String start;
        String end;

        // An all-day appointment shows only year, month and day; any other appointment also shows
        // hours, minutes and seconds on a 24-hour clock.
        if (isAllDay()) {
            start = DateFormatter.format(startTime, "yyyy-MM-dd");
            end = DateFormatter.format(endTime, "yyyy-MM-dd");
        } else {
            start = DateFormatter.format(startTime, "yyyy-MM-dd HH:mm:ss");
            end = DateFormatter.format(endTime, "yyyy-MM-dd HH:mm:ss");
        }

        // Produces "oid: start - end / recurrence"; recurrence.toString() is called directly, so a
        // null recurrence throws here too.
        return getOid() + ": " + start + " - " + end + " / " + recurrence.toString();
    }

	@Override
	public boolean equals(Object o) {
		// The cast below relies on super.equals having returned false for anything that is not an
		// XCCAppointment.
		boolean result = super.equals(o);
		if (!result) {
			return false;
		}

		XCCAppointment that = (XCCAppointment) o;
		// hasRecurrence is not compared, so two appointments that differ only in that flag are
		// equal; hashCode also leaves it out, which keeps the two methods consistent.
		return Objects.equals(startTime, that.startTime) &&
				Objects.equals(endTime, that.endTime) &&
				Objects.equals(subject, that.subject) &&
				Objects.equals(allStartDay, that.allStartDay) &&
				Objects.equals(allEndDay, that.allEndDay) &&
				Objects.equals(location, that.location) &&
				Objects.equals(isInternal, that.isInternal) &&
				Objects.equals(userStatus, that.userStatus) &&
				Objects.equals(participants, that.participants) &&
				Objects.equals(calendars, that.calendars) &&
				Objects.equals(reminders, that.reminders) &&
				Objects.equals(comment, that.comment) &&
				Objects.equals(recurrence, that.recurrence);
	}

	@Override
	public int hashCode() {
		// Starts from Entity's hash and folds in each field with a factor of 31, counting a
		// boolean as 1 or 0 and a null as 0. Calendars and lists are hashed by content, so
		// changing a shared start time or participant list after the appointment is stored in a
		// hash set changes its hash.
		int result = super.hashCode();
		result = 31 * result + (subject != null ? subject.hashCode() : 0);
		result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
		result = 31 * result + (endTime != null ? endTime.hashCode() : 0);
		result = 31 * result + (allStartDay ? 1 : 0);
		result = 31 * result + (allEndDay ? 1 : 0);
		result = 31 * result + (location != null ? location.hashCode() : 0);
		result = 31 * result + (isInternal ? 1 : 0);
		result = 31 * result + (userStatus != null ? userStatus.hashCode() : 0);
		result = 31 * result + (participants != null ? participants.hashCode() : 0);
		result = 31 * result + (calendars != null ? calendars.hashCode() : 0);
		result = 31 * result + (reminders != null ? reminders.hashCode() : 0);
		result = 31 * result + (comment != null ? comment.hashCode() : 0);
		result = 31 * result + (recurrence != null ? recurrence.hashCode() : 0);
		return result;
	}
}
