/*
 * Static bridge to a native event record identified by a long eventId. Native getters read one
 * field each, and native setters write a value together with a key string naming the target field.
 * The only Java-side logic maps recurrence between an integer index and an RRULE FREQ value: 1
 * daily, 2 weekly, 3 monthly, 4 yearly, with 0 or null meaning none. getRecurrenceFromInt and
 * setRecurrenceFromRule are inverses for these four values.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

class EventImpl {

	public static native String getSubject(long eventId);

	public static native void setSubject(long eventId, String subject,
			String SubjectKey);

	public static native long getStartDate(long eventId);

	public static native void setStartDate(long eventId, long startDate,
			String startDateKey);

	public static native long getEndDate(long eventId);

	public static native void setEndDate(long eventId, long endDate,
			String endDateKey);

	public static native String getLocation(long eventId);

	public static native void setLocation(long eventId, String location,
			String locationKey);

	public static native String getDescription(long eventId);

	public static native void setDescription(long eventId, String description,
			String descriptionKey);

	public static native boolean getAllDay(long eventId);

	public static native void setAllDay(long eventId, boolean allDay,
			String allDayKey);

	public static native void setGlobalKey(long eventId, String globalKey);

	public static native int[] getReminders(long eventId);

	public static native void setReminders(long eventId, int[] reminders,
			String remindersKey);

	public static native int getRecurrence(long eventId);

	public static native void setRecurrence(long eventId, int recurrenceIndex,
			String recurrenceKey);

	// Index to String recurrence
	// 1 Day, 2 Week, 3 Month, 4 Year
	@SuppressWarnings("unused")
	@Keep
	public static String getRecurrenceFromInt(int index) {
		// Example: 2 gives "FREQ=WEEKLY", while 0 or 5 fall to the default and give null.
		String result = null;

		switch (index) {
		case 1:
			result = "FREQ=DAILY";
			break;

		case 2:
			result = "FREQ=WEEKLY";
			break;

		case 3:
			result = "FREQ=MONTHLY";
			break;

		case 4:
			result = "FREQ=YEARLY";
			break;

		default:
			result = null;
		}
		return result;
	}

	/**
	 * Maps true to 1 and false to 0.
	 */
	public static int booleanToInt(boolean value) {
		return value ? 1 : 0;
	}

	public static native String getOrganizer(long eventId);

	public static native void setOrganizer(long eventId, String organizer,
			String organizerKey);

	public static native String getTimeZone(long eventId);

	public static native void setTimeZone(long eventId, String timeZone,
			String timeZoneKey);

	public static native String[] getAttendees(long eventId);

	public static native void setAttendees(long eventId, String[] attendees,
			String attendeesKey);

	/**
	 * Matches by prefix, so "FREQ=WEEKLY;INTERVAL=2" stores 2 and drops the interval and every
	 * other rule part. A null or unmatched rule stores 0, and the key passed is always "rrule".
	 */
	public static void setRecurrenceFromRule(long eventId, String rule) {
		int value = 0;
		if (rule != null) {
			if(rule.startsWith("FREQ=DAILY"))
				value = 1;
			else if(rule.startsWith("FREQ=WEEKLY"))
				value = 2;
			else if(rule.startsWith("FREQ=MONTHLY"))
				value = 3;
			else if(rule.startsWith("FREQ=YEARLY"))
				value = 4;
		}

		setRecurrence(eventId, value, "rrule");
	}
}
