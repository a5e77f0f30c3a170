package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of com.e1c.mobile.EventImpl: every call goes to the journal, {@link NativeCore}. The
 * native event is the store of NativeCore: each getter answers what the setter of the same field stored for the event
 * handle (or what a run put there); unset reminders and attendees answer empty arrays, never null.
 */
@Implements(className = "com.e1c.mobile.EventImpl", isInAndroidSdk = false)
public class ShadowEventImpl {

    @Implementation
    protected static String getSubject(long eventId) {
        return (String) NativeCore.call("EventImpl.getSubject", String.class, eventId);
    }

    @Implementation
    protected static void setSubject(long eventId, String subject, String SubjectKey) {
        NativeCore.call("EventImpl.setSubject", void.class, eventId, subject, SubjectKey);
    }

    @Implementation
    protected static long getStartDate(long eventId) {
        return (long) NativeCore.call("EventImpl.getStartDate", long.class, eventId);
    }

    @Implementation
    protected static void setStartDate(long eventId, long startDate, String startDateKey) {
        NativeCore.call("EventImpl.setStartDate", void.class, eventId, startDate, startDateKey);
    }

    @Implementation
    protected static long getEndDate(long eventId) {
        return (long) NativeCore.call("EventImpl.getEndDate", long.class, eventId);
    }

    @Implementation
    protected static void setEndDate(long eventId, long endDate, String endDateKey) {
        NativeCore.call("EventImpl.setEndDate", void.class, eventId, endDate, endDateKey);
    }

    @Implementation
    protected static String getLocation(long eventId) {
        return (String) NativeCore.call("EventImpl.getLocation", String.class, eventId);
    }

    @Implementation
    protected static void setLocation(long eventId, String location, String locationKey) {
        NativeCore.call("EventImpl.setLocation", void.class, eventId, location, locationKey);
    }

    @Implementation
    protected static String getDescription(long eventId) {
        return (String) NativeCore.call("EventImpl.getDescription", String.class, eventId);
    }

    @Implementation
    protected static void setDescription(long eventId, String description, String descriptionKey) {
        NativeCore.call("EventImpl.setDescription", void.class, eventId, description, descriptionKey);
    }

    @Implementation
    protected static boolean getAllDay(long eventId) {
        return (boolean) NativeCore.call("EventImpl.getAllDay", boolean.class, eventId);
    }

    @Implementation
    protected static void setAllDay(long eventId, boolean allDay, String allDayKey) {
        NativeCore.call("EventImpl.setAllDay", void.class, eventId, allDay, allDayKey);
    }

    @Implementation
    protected static void setGlobalKey(long eventId, String globalKey) {
        NativeCore.call("EventImpl.setGlobalKey", void.class, eventId, globalKey);
    }

    @Implementation
    protected static int[] getReminders(long eventId) {
        int[] reminders = (int[]) NativeCore.call("EventImpl.getReminders", int[].class, eventId);
        // A null from the journal, as for an event whose reminders were never set, becomes a new
        // empty array, so callers can read its length without a null check.
        return reminders == null ? new int[0] : reminders;
    }

    @Implementation
    protected static void setReminders(long eventId, int[] reminders, String remindersKey) {
        NativeCore.call("EventImpl.setReminders", void.class, eventId, reminders, remindersKey);
    }

    @Implementation
    protected static int getRecurrence(long eventId) {
        return (int) NativeCore.call("EventImpl.getRecurrence", int.class, eventId);
    }

    @Implementation
    protected static void setRecurrence(long eventId, int recurrenceIndex, String recurrenceKey) {
        NativeCore.call("EventImpl.setRecurrence", void.class, eventId, recurrenceIndex, recurrenceKey);
    }

    @Implementation
    protected static String getOrganizer(long eventId) {
        return (String) NativeCore.call("EventImpl.getOrganizer", String.class, eventId);
    }

    @Implementation
    protected static void setOrganizer(long eventId, String organizer, String organizerKey) {
        NativeCore.call("EventImpl.setOrganizer", void.class, eventId, organizer, organizerKey);
    }

    @Implementation
    protected static String getTimeZone(long eventId) {
        return (String) NativeCore.call("EventImpl.getTimeZone", String.class, eventId);
    }

    @Implementation
    protected static void setTimeZone(long eventId, String timeZone, String timeZoneKey) {
        NativeCore.call("EventImpl.setTimeZone", void.class, eventId, timeZone, timeZoneKey);
    }

    @Implementation
    protected static String[] getAttendees(long eventId) {
        String[] attendees = (String[]) NativeCore.call("EventImpl.getAttendees", String[].class, eventId);
        // A null answer becomes a new empty String array, the same rule as for reminders.
        return attendees == null ? new String[0] : attendees;
    }

    @Implementation
    protected static void setAttendees(long eventId, String[] attendees, String attendeesKey) {
        NativeCore.call("EventImpl.setAttendees", void.class, eventId, attendees, attendeesKey);
    }
}
