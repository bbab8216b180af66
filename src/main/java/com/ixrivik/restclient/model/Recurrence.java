/*
 * Describes how an appointment repeats, as a value put together by the nested Builder. Callers
 * start a Builder from a first date or from an existing Recurrence, chain setters, and call build.
 * build fills in a missing last date from the termination settings, then copies every field into
 * the final object. Day-of-week choices live in WeekRecurrences, a map from each WeekDay to a
 * flag. Each enum carries a string id that is both its Gson name and the key for the display text
 * JavaRes returns. The fields are final, but the WeekRecurrences map stays mutable and can be
 * shared.
 */
package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;
import com.ixrivik.restclient.json.GsonIxrivik;
import com.ixrivik.restclient.util.JavaRes;
import com.ixrivik.restclient.util.Objects;
import com.ixrivik.restclient.util.IxrivikCalendarUtil;
import com.ixrivik.restclient.validation.Validateable;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The recurrence class describes the recurrence of an Appointment.
 */
public class Recurrence implements Serializable, Validateable {

    /**
     * The cast picks the Calendar constructor, because a bare null would match both one-argument
     * constructors and not compile. The result has a null first date and the Builder's other
     * defaults.
     */
    public static Recurrence getNoRecurrence() {
        return new Builder((Calendar) null).setRecurrenceType(RecurrenceType.NO_RECURRENCE).build();
    }

    /**
     * True for every type other than NO_RECURRENCE, that is DAILY, WEEKLY, MONTHLY and YEARLY;
     * toString uses this to choose its text.
     */
    public boolean isRecurrence() {
        return !getRecurrenceType().equals(RecurrenceType.NO_RECURRENCE);
    }

    /**
     * The defaults are no recurrence, no dates, termination FOREVER, count and interval 1, an
     * all-false week map and day-of-month monthly mode. Every setter returns the Builder so calls
     * can be chained before build.
     */
    public static class Builder {

        private RecurrenceType recurrenceType = RecurrenceType.NO_RECURRENCE;
        private Calendar firstDate = null;
        private Calendar lastDate = null;
        private TerminationType terminationType = TerminationType.FOREVER;
        private Calendar terminationDate = null;

        private int count = 1;
        /**
         * 1 equals don't use and is the default. 2 means every other day, 3 means every third day, etc.
         */
        private int interval = 1;
        /**
         * A new map is created for each Builder, so a Builder started from a date never shares its
         * week flags with another instance.
         */
        private WeekRecurrences weekRecurrences = new WeekRecurrences();
        private MonthRecurrenceType monthRecurrenceType = MonthRecurrenceType.DAY_OF_MONTH;
        private XCCAppointment sourceAppointment = null;

        /**
         * Copies each value from an existing Recurrence so it can be changed and rebuilt. The
         * Calendar objects and the WeekRecurrences map are taken by reference. The source, this
         * Builder and the Recurrence it builds therefore share one map, and a change to its flags
         * shows in all of them.
         */
        public Builder(Recurrence recurrence) {
            recurrenceType = recurrence.getRecurrenceType();
            firstDate = recurrence.getFirstDate();
            lastDate = recurrence.getLastDate();
            terminationType = recurrence.getTerminationType();
            terminationDate = recurrence.getTerminationDate();
            count = recurrence.getCount();
            interval = recurrence.getInterval();
            weekRecurrences = recurrence.getWeekRecurrences();
            monthRecurrenceType = recurrence.getMonthRecurrenceType();
            sourceAppointment = recurrence.getSourceAppointment();
        }

        /**
         * Starts from the given first occurrence, which may be null; every other setting keeps its
         * default until a setter changes it.
         */
        public Builder(Calendar firstDate) {
            this.firstDate = firstDate;
        }

        public Builder setRecurrenceType(RecurrenceType recurrenceType) {
            this.recurrenceType = recurrenceType;
            return this;
        }

        public Builder setFirstDate(Calendar firstDate) {
            this.firstDate = firstDate;
            return this;
        }

        public Builder setLastDate(Calendar lastDate) {
            this.lastDate = lastDate;
            return this;
        }

        public Builder setTerminationType(TerminationType terminationType) {
            this.terminationType = terminationType;
            return this;
        }

        public Builder setTerminationDate(Calendar terminationDate) {
            this.terminationDate = terminationDate;
            return this;
        }

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        public Builder setInterval(int interval) {
            this.interval = interval;
            return this;
        }

        public Builder setWeekRecurrences(WeekRecurrences weekRecurrences) {
            this.weekRecurrences = weekRecurrences;
            return this;
        }

        public Builder setMonthRecurrenceType(MonthRecurrenceType monthRecurrenceType) {
            this.monthRecurrenceType = monthRecurrenceType;
            return this;
        }

        public Builder setSourceAppointment(XCCAppointment sourceAppointment) {
            this.sourceAppointment = sourceAppointment;
            return this;
        }

        /**
         * A last date that was set explicitly is kept. Otherwise END_DATE copies the termination
         * date, so a series ending on the 30th gets that same Calendar as its last date. COUNT
         * uses the first date, and FOREVER leaves the last date null. The Builder's own lastDate
         * is updated as well, so a second build call finds it already set.
         */
        public Recurrence build() {
            if (lastDate == null) {
                if (terminationType == TerminationType.END_DATE) {
                    lastDate = terminationDate;
                } else if (terminationType == TerminationType.COUNT) {
                    lastDate = firstDate;
                }
            }
            return new Recurrence(this);
        }
    }

    private final RecurrenceType recurrenceType;
    private final Calendar firstDate; // The first occurrence.
    private final Calendar lastDate; // The last occurrence.
    private final TerminationType terminationType;
    private final Calendar terminationDate;
    private final int count;
    private final int interval;
    private final WeekRecurrences weekRecurrences;
    private final MonthRecurrenceType monthRecurrenceType;
    private final XCCAppointment sourceAppointment;

    /**
     * Each field takes the Builder's value as it stood when build ran; later Builder changes do
     * not reach this object, except through the shared map or Calendar references.
     */
    private Recurrence(Builder builder) {
        recurrenceType = builder.recurrenceType;
        firstDate = builder.firstDate;
        lastDate = builder.lastDate;
        terminationType = builder.terminationType;
        terminationDate = builder.terminationDate;
        count = builder.count;
        interval = builder.interval;
        weekRecurrences = builder.weekRecurrences;
        monthRecurrenceType = builder.monthRecurrenceType;
        sourceAppointment = builder.sourceAppointment;
    }

    public RecurrenceType getRecurrenceType() {
        return recurrenceType;
    }

    /**
     * @return the date of the first occurrence.
     */
    public Calendar getFirstDate() {
        return firstDate;
    }

    /**
     * @return the date of the last occurrence.
     */
    public Calendar getLastDate() {
        return lastDate;
    }

    public TerminationType getTerminationType() {
        return terminationType;
    }

    public Calendar getTerminationDate() {
        return terminationDate;
    }

    public int getCount() {
        return count;
    }

    public int getInterval() {
        return interval;
    }

    public WeekRecurrences getWeekRecurrences() {
        return weekRecurrences;
    }

    /**
     * Marks the weekday of the first date as recurrent and leaves the other days as they are. For
     * a first date on a Wednesday, Calendar.DAY_OF_WEEK gives 4, which maps to WEDNESDAY. It
     * writes into the shared map, so it changes any holder of that map and what equals and
     * hashCode see. A null first date throws NullPointerException.
     */
    public void setWeekRecurrenceBasedOnFirstDate() {
        final int calendarDayOfWeek = getFirstDate().get(Calendar.DAY_OF_WEEK);
        final WeekRecurrences.WeekDay firstDateWeekDay = WeekRecurrences.getWeekDayFromCalendarInt(calendarDayOfWeek);
        getWeekRecurrences().put(firstDateWeekDay, true);
    }

    public MonthRecurrenceType getMonthRecurrenceType() {
        return monthRecurrenceType;
    }

    public XCCAppointment getSourceAppointment() {
        return sourceAppointment;
    }

    @Override
    public String toString() {
        // Without a recurrence the text is only the localized no-recurrence label; otherwise a
        // fixed English prefix comes before the localized type name.
        String ret = RecurrenceType.NO_RECURRENCE.toString();
        if (isRecurrence()) {
            ret = "Recurrence of type: " + recurrenceType.toString();
        }
        return ret;
    }

    /**
     * Extends HashMap with one entry per WeekDay, so equality and hashing follow the map contents.
     * The constructor seeds every day with false, and the Boolean lookups below rely on that.
     */
    public static class WeekRecurrences extends HashMap<WeekRecurrences.WeekDay, Boolean> implements Serializable {
        private static final String SEPERATOR_WEEK_DAYS = "|";
        /**
         * Bounds of the java.util.Calendar day-of-week values, which run from SUNDAY as 1 to
         * SATURDAY as 7.
         */
        private static final int MIN_VALUE_DAY_OF_WEEK_INT = 1;
        private static final int MAX_VALUE_DAY_OF_WEEK_INT = 7;

        /**
         * Days are declared Monday first, and this order sets iteration order in the loops below,
         * including the joined text. The stored int is the Calendar constant, not the position.
         */
        public enum WeekDay {

            @SerializedName("monday")
            MONDAY(Calendar.MONDAY),
            @SerializedName("tuesday")
            TUESDAY(Calendar.TUESDAY),
            @SerializedName("wednesday")
            WEDNESDAY(Calendar.WEDNESDAY),
            @SerializedName("thursday")
            THURSDAY(Calendar.THURSDAY),
            @SerializedName("friday")
            FRIDAY(Calendar.FRIDAY),
            @SerializedName("saturday")
            SATURDAY(Calendar.SATURDAY),
            @SerializedName("sunday")
            SUNDAY(Calendar.SUNDAY),;
            private final int calendarDayOfWeek;

            WeekDay(int calendarDayOfWeek) {
                this.calendarDayOfWeek = calendarDayOfWeek;
            }

            public int getCalendarDayOfWeek() {
                return calendarDayOfWeek;
            }

            @Override
            public String toString() {
                return getVisibleString();
            }

            public String getVisibleString() {
                return IxrivikCalendarUtil.getDayOfWeekTextLong(calendarDayOfWeek);
            }

            public String toJson() {
                return GsonIxrivik.toJson(this);
            }

            /**
             * Gives the lower-cased constant name, which equals the Gson serialized name; MONDAY
             * gives monday.
             */
            public String toSerialised() {
                return name().toLowerCase();
            }
        }

        public WeekRecurrences() {
            createDefaultValues();
        }

        private void createDefaultValues() {
            for (WeekDay d : WeekDay.values()) {
                setRecurrentOnDay(d, false);
            }
        }

        public boolean isRecurrentOnDay(int calendarDayOfWeek) {
            return isRecurrentOnDay(getWeekDayFromCalendarInt(calendarDayOfWeek));
        }

        public boolean isRecurrentOnDay(WeekDay day) {
            // The stored Boolean is unboxed, so a day with no entry would throw
            // NullPointerException; the seeded defaults keep one entry for each day.
            return get(day);
        }

        public void setRecurrentOnDay(WeekDay day) {
            setRecurrentOnDay(day, true);
        }

        public void setRecurrentOnDay(WeekDay day, boolean recurrent) {
            put(day, recurrent);
        }

        /**
         * Stops at the first day flagged true; an all-false map gives false.
         */
        public boolean hasAtLeastOneWeekRecurrence() {
            boolean ret = false;
            for (WeekDay d : WeekDay.values()) {
                if (isRecurrentOnDay(d)) {
                    ret = true;
                    break;
                }
            }
            return ret;
        }

        public static WeekDay getWeekDayFromCalendarInt(int calendarDayOfWeek) {
            // Rejects anything outside 1 to 7 with IllegalArgumentException, then searches the
            // enum; 1 yields SUNDAY and 2 yields MONDAY.
            if (calendarDayOfWeek < MIN_VALUE_DAY_OF_WEEK_INT || calendarDayOfWeek > MAX_VALUE_DAY_OF_WEEK_INT) {
                throw new IllegalArgumentException("weekday int should be " + MIN_VALUE_DAY_OF_WEEK_INT + " <= x <= " + MAX_VALUE_DAY_OF_WEEK_INT);
            }
            for (WeekDay d : WeekDay.values()) {
                if (d.getCalendarDayOfWeek() == calendarDayOfWeek) {
                    return d;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return getStringSeperatedByPipes();
        }

        /**
         * Joins the visible names of the flagged days, putting the separator only between entries.
         * With Monday and Friday set, the result is the Monday text, a pipe, then the Friday text.
         * An all-false map gives a string of length zero.
         */
        public String getStringSeperatedByPipes() {
            StringBuilder sb = new StringBuilder();
            for (WeekDay d : WeekDay.values()) {
                if (isRecurrentOnDay(d)) {
                    if (sb.length() > 0) {
                        sb.append(SEPERATOR_WEEK_DAYS);
                    }
                    sb.append(d.getVisibleString());
                }
            }
            return sb.toString();
        }
    }


    /**
     * Each stringId matches its Gson name, so toSerialised gives the same text as the JSON form.
     * The same id is the resource key for the display text.
     */
    public enum RecurrenceType {
        @SerializedName("no_recurrence")
        NO_RECURRENCE("no_recurrence"),
        @SerializedName("daily")
        DAILY("daily"),
        @SerializedName("weekly")
        WEEKLY("weekly"),
        @SerializedName("monthly")
        MONTHLY("monthly"),
        @SerializedName("yearly")
        YEARLY("yearly");


        private final String stringId;

        RecurrenceType(String stringId) {
            this.stringId = stringId;
        }

        @Override
        public String toString() {
            return JavaRes.getString(stringId);
        }

        public String toSerialised() {
            return stringId;
        }
    }

    /**
     * END_DATE and COUNT decide how Builder.build fills a missing last date; FOREVER leaves it
     * unset.
     */
    public enum TerminationType {
        @SerializedName("endDate")
        END_DATE("endDate"),
        @SerializedName("recurrenceCount")
        COUNT("recurrenceCount"),
        @SerializedName("forever")
        FOREVER("forever");


        private final String stringId;

        TerminationType(String stringId) {
            this.stringId = stringId;
        }

        @Override
        public String toString() {
            return JavaRes.getString(stringId);
        }

        public String toSerialised() {
            return stringId;
        }
    }

    /**
     * Follows the same pattern as the other enums: stringId is both the serialized form and the
     * resource key for display.
     */
    public enum MonthRecurrenceType {
        @SerializedName("dayOfMonth")
        DAY_OF_MONTH("dayOfMonth"),
        @SerializedName("dayOfWeek")
        DAY_OF_WEEK("dayOfWeek");


        private final String stringId;

        MonthRecurrenceType(String stringId) {
            this.stringId = stringId;
        }

        @Override
        public String toString() {
            return JavaRes.getString(stringId);
        }

        public String toSerialised() {
            return stringId;
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o != null && getClass() == o.getClass()) {
            Recurrence that = (Recurrence) o;

            // Compares all fields including the source appointment; hashCode uses the same fields,
            // so equal recurrences share a hash code.
            ret = Objects.equals(recurrenceType, that.recurrenceType) && Objects.equals(firstDate, that.firstDate) &&
                    Objects.equals(lastDate, that.lastDate) && Objects.equals(terminationType, that.terminationType) &&
                    Objects.equals(terminationDate, that.terminationDate) &&
                    Objects.equals(count, that.count) && Objects.equals(interval, that.interval) &&
                    Objects.equals(weekRecurrences, that.weekRecurrences) &&
                    Objects.equals(monthRecurrenceType, that.monthRecurrenceType) &&
                    Objects.equals(sourceAppointment, that.sourceAppointment);
        }
        return ret;
    }

    @Override
    public int hashCode() {
        return Objects.hash(recurrenceType, firstDate, lastDate, terminationType, terminationDate,
                count, interval, weekRecurrences, monthRecurrenceType, sourceAppointment);
    }
}
