/*
 * Connects a native caller to Android's calendar content provider. The native side passes opaque
 * long handles for accounts, calendars and events. The methods here read or write rows in the
 * calendars, events, reminders and attendees tables and hand results back through the native
 * setters or through EventImpl. Calendar and event ids travel as decimal strings, and every
 * provider call goes through one lazily cached ContentResolver. The static compatibility flag
 * decides whether times of non-all-day events are shifted between the local zone and UTC on both
 * read and write, so it should be set before events are read or saved.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.TimeZone;

class CalendarManagerImpl {
    /**
     * Filled on the first getContentResolver call and reused after that; it is package-visible, so
     * other classes in the package may read or replace it.
     */
    static ContentResolver cachedResolver;
    // When set, non-all-day event times are shifted between the local zone and UTC
    private static boolean compatibilityMode = false;

    /**
     * Native callback that fills the account behind the handle with a name and type; several
     * methods below use it to return accounts.
     */
    public static native void initAccount(long account, String name, String type);

    /**
     * The last argument is the provider column the value was read from, as with the other native
     * and EventImpl setters here.
     */
    public static native void setCalendarColor(long calendar, int color, String field);

    public static native void setCalendarName(long calendar, String name, String field);

    /**
     * Each nested class only holds the provider URI of one table, read as contentUri by the
     * methods below.
     */
    public static class Calendars {
        private static final Uri contentUri = Uri.parse("content://com.android.calendar/calendars");
    }

    public static class Events {
        private static final Uri contentUri = Uri.parse("content://com.android.calendar/events");
    }

    public static class Reminders {
        private static final Uri contentUri = Uri.parse("content://com.android.calendar/reminders");
    }

    public static class Attendees {
        private static final Uri contentUri = Uri.parse("content://com.android.calendar/attendees");
    }

    /**
     * Needs App.sActivity to be set before the first call from anywhere in this class.
     */
    public static ContentResolver getContentResolver() {
        if (cachedResolver == null) {
            cachedResolver = App.sActivity.getContentResolver();
        }
        return cachedResolver;
    }

    @Keep
    public static String getDefaultCalendar() {
        Cursor cursor;
        long calendarId = 0;
        // Calendars come sorted by ascending id, so "first" below means the lowest id.
        Cursor query = getContentResolver().query(Calendars.contentUri, new String[]{"_id", "account_type"}, null, null, "_id ASC");
        HashMap<Long, Boolean> isLocalById = new HashMap<>();
        // Stays true while no non-local calendar has been chosen
        boolean onlyLocal = true;
        // With no rows or a null cursor, calendarId stays 0 and a LOCAL calendar is created at the
        // end.
        if (query != null && query.getCount() > 0) {
            int idColumn = query.getColumnIndex("_id");
            int typeColumn = query.getColumnIndex("account_type");
            query.moveToFirst();
            do {
                long id = query.getLong(idColumn);
                // Account type LOCAL is matched case-insensitively; every other type counts as
                // non-local.
                boolean isLocal = query.getString(typeColumn).equalsIgnoreCase("LOCAL");
                isLocalById.put(Long.valueOf(id), Boolean.valueOf(isLocal));
                // Prefer the first non-local calendar, otherwise the first calendar at all
                if (!isLocal && onlyLocal) {
                    onlyLocal = false;
                    calendarId = id;
                } else if (calendarId == 0) {
                    calendarId = id;
                }
            } while (query.moveToNext());
            query.close();
        }
        // The event pass runs only when at least one calendar was found, and it can override the
        // first-pass choice.
        if (!isLocalById.isEmpty() && (cursor = getContentResolver().query(Events.contentUri, new String[]{"calendar_id"}, null, null, "calendar_id ASC")) != null) {
            if (cursor.getCount() > 0) {
                // Re-pick the default among calendars that have events, non-local ones preferred
                long bestCount = -1;
                int count = 0;
                long countedId = 0;
                // Events are sorted by calendar_id, so each calendar's events form one run, and
                // count measures the current run.
                int calendarIdColumn = cursor.getColumnIndex("calendar_id");
                cursor.moveToFirst();
                do {
                    long eventCalendarId = cursor.getLong(calendarIdColumn);
                    if (eventCalendarId != countedId) {
                        count = 0;
                        countedId = eventCalendarId;
                    }
                    Boolean isLocal = isLocalById.get(Long.valueOf(eventCalendarId));
                    // While the chosen calendar is local, events of any calendar compete; once a
                    // non-local one is chosen, only non-local runs are counted. Example: non-local
                    // calendars 1 and 2 with events 1,1,2,2,2. Calendar 1's events lift bestCount
                    // from -1 to 1. Calendar 2's run reaches 2 > 1 on its second event and takes
                    // over. Its third event makes bestCount 3, so 2 is returned. With two events
                    // each, calendar 2 still wins.
                    if (onlyLocal || Boolean.FALSE.equals(isLocal)) {
                        if (eventCalendarId == calendarId) {
                            bestCount++;
                        } else if (++count > bestCount) {
                            bestCount = count;
                            calendarId = eventCalendarId;
                            onlyLocal = Boolean.TRUE.equals(isLocal);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // When no calendar exists, this creates a black LOCAL calendar and returns its id; below
        // Jelly Bean addCalendar returns null, so null is returned.
        return calendarId != 0 ? String.valueOf(calendarId) : addCalendar("LOCAL", "LOCAL", "LOCAL", Color.BLACK);
    }

    @Keep
    public static void getLocalCalendarAccount(long account) {
        // Gives the handle the same LOCAL/LOCAL pseudo-account that getCalendarAccounts adds.
        initAccount(account, "LOCAL", "LOCAL");
    }

    @Keep
    public static int getCalendarAccountsNum() {
        boolean hasLocal = false;
        Account[] accounts = AccountManager.get(App.sActivity).getAccounts();
        // The empty loop stops at the first account whose name and type are both LOCAL, ignoring
        // case, leaving hasLocal true.
        for (int i = 0; i < accounts.length && !(hasLocal = accounts[i].name.equalsIgnoreCase("LOCAL") && accounts[i].type.equalsIgnoreCase("LOCAL")); i++) {
        }
        if (hasLocal) {
            return accounts.length;
        }
        return accounts.length + 1;
    }

    @Keep
    public static void getCalendarAccounts(long[] accountHandles) {
        boolean hasLocal = false;
        Account[] accounts = AccountManager.get(App.sActivity).getAccounts();
        for (int i = 0; i < accounts.length; i++) {
            String name = accounts[i].name;
            String type = accounts[i].type;
            if (name.equalsIgnoreCase("LOCAL") && type.equalsIgnoreCase("LOCAL")) {
                hasLocal = true;
            }
            initAccount(accountHandles[i], name, type);
        }
        if (!hasLocal) {
            // The extra pseudo-account goes into the slot just past the device accounts.
            initAccount(accountHandles[accounts.length], "LOCAL", "LOCAL");
        }
    }

    @SuppressLint({"Range"})
    @Keep
    public static boolean getCalendar(String calendarId, long account, long calendar) {
        Cursor query = getContentResolver().query(Calendars.contentUri, new String[]{"account_name", "account_type", "calendar_displayName", "calendar_color"}, "_id=?", new String[]{calendarId}, null);
        if (query != null) {
            if (query.moveToFirst()) {
                setCalendarName(calendar, query.getString(query.getColumnIndex("calendar_displayName")), "calendar_displayName");
                setCalendarColor(calendar, query.getInt(query.getColumnIndex("calendar_color")), "calendar_color");
                initAccount(account, query.getString(query.getColumnIndex("account_name")), query.getString(query.getColumnIndex("account_type")));
                query.close();
                return true;
            }
            query.close();
        }
        return false;
    }

    @Keep
    public static String[] findCalendarsByName(String name) {
        Cursor query = getContentResolver().query(Calendars.contentUri, new String[]{"_id"}, name != null ? "calendar_displayName=?" : null, name != null ? new String[]{name} : null, null);
        String[] ids = null;
        if (query != null) {
            if (query.moveToFirst()) {
                int columnIndex = query.getColumnIndex("_id");
                ids = new String[query.getCount()];
                int i = 0;
                do {
                    ids[i] = String.valueOf(query.getLong(columnIndex));
                    i++;
                } while (query.moveToNext());
            }
            query.close();
        }
        return ids;
    }

    @Keep
    public static String[] findCalendarsByQuery(String selection) {
        Cursor query = getContentResolver().query(Calendars.contentUri, new String[]{"_id"}, selection, null, null);
        String[] ids = null;
        if (query != null) {
            if (query.moveToFirst()) {
                int columnIndex = query.getColumnIndex("_id");
                ids = new String[query.getCount()];
                int i = 0;
                do {
                    ids[i] = String.valueOf(query.getLong(columnIndex));
                    i++;
                } while (query.moveToNext());
            }
            query.close();
        }
        return ids;
    }

    // Marks the request as coming from a sync adapter of the given account
    static Uri buildSyncAdapterUri(Uri uri, String accountName, String accountType) {
        // Only addCalendar uses this URI. The account name and type on it match those written in
        // the row.
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_name", accountName).appendQueryParameter("account_type", accountType).build();
    }

    @Keep
    public static String addCalendar(String accountName, String accountType, String displayName, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("account_name", accountName);
        contentValues.put("account_type", accountType);
        contentValues.put("name", displayName);
        contentValues.put("calendar_displayName", displayName);
        contentValues.put("calendar_color", Integer.valueOf(color));
        return String.valueOf(ContentUris.parseId(getContentResolver().insert(buildSyncAdapterUri(Calendars.contentUri, accountName, accountType), contentValues)));
    }

    @Keep
    public static void updateCalendar(String calendarId, String displayName, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("calendar_displayName", displayName);
        contentValues.put("calendar_color", Integer.valueOf(color));
        try {
            ContentResolver contentResolver = getContentResolver();
            contentResolver.update(Calendars.contentUri, contentValues, "_id=?", new String[]{calendarId});
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Keep
    public static void deleteCalendar(String calendarId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        try {
            ContentResolver contentResolver = getContentResolver();
            contentResolver.delete(Calendars.contentUri, "_id=?", new String[]{calendarId});
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"Range"})
    @Keep
    public static boolean getEvent(String eventId, long event, long account) {
        ContentResolver contentResolver = getContentResolver();
        Cursor query = contentResolver.query(Events.contentUri, new String[]{"calendar_id", "title", "dtstart", "dtend", "eventLocation", "description", "allDay", "rrule", "organizer", "eventTimezone", "duration", "_sync_id"}, "_id=?", new String[]{eventId}, null);
        if (query != null && query.moveToFirst()) {
            String accountName = "";
            long calendarId = query.getLong(query.getColumnIndex("calendar_id"));
            EventImpl.setGlobalKey(event, query.getString(query.getColumnIndex("_sync_id")));
            EventImpl.setSubject(event, query.getString(query.getColumnIndex("title")), "title");
            boolean allDay = query.getInt(query.getColumnIndex("allDay")) != 0;
            long start = query.getLong(query.getColumnIndex("dtstart"));
            long end = query.getLong(query.getColumnIndex("dtend"));
            String duration = query.getString(query.getColumnIndex("duration"));
            // A row with a duration (as recurring rows written below have) gets its end
            // recomputed. Example: dtstart 0 with "P3600S" gives end 3,600,000.
            if (duration != null) {
                end = start + parseDuration(duration);
            }
            // Converts stored times from UTC-based to local wall-clock values, the inverse of the
            // shift in addEvent and updateEvent; all-day times are left unchanged.
            if (!allDay && compatibilityMode) {
                TimeZone timeZone = TimeZone.getDefault();
                start = convertTimeZone(start, "UTC", timeZone.getID());
                end = convertTimeZone(end, "UTC", timeZone.getID());
            }
            EventImpl.setStartDate(event, start, "dtstart");
            EventImpl.setEndDate(event, end, "dtend");
            EventImpl.setLocation(event, query.getString(query.getColumnIndex("eventLocation")), "eventLocation");
            EventImpl.setDescription(event, query.getString(query.getColumnIndex("description")), "description");
            EventImpl.setAllDay(event, query.getInt(query.getColumnIndex("allDay")) != 0, "allDay");
            EventImpl.setRecurrenceFromRule(event, query.getString(query.getColumnIndex("rrule")));
            EventImpl.setOrganizer(event, query.getString(query.getColumnIndex("organizer")), "organizer");
            EventImpl.setTimeZone(event, query.getString(query.getColumnIndex("eventTimezone")), "eventTimezone");
            query.close();
            Cursor reminderCursor = contentResolver.query(Reminders.contentUri, new String[]{"minutes"}, "event_id=?", new String[]{eventId}, null);
            if (reminderCursor != null) {
                if (reminderCursor.moveToFirst()) {
                    // The array is sized from the row count. count is raised before each write, so
                    // indexes run from 0 to n-1. With no reminder rows, setReminders is not
                    // called.
                    int[] minutes = new int[reminderCursor.getCount()];
                    int minutesColumn = reminderCursor.getColumnIndex("minutes");
                    int count = 0;
                    do {
                        count++;
                        minutes[count - 1] = reminderCursor.getInt(minutesColumn);
                    } while (reminderCursor.moveToNext());
                    EventImpl.setReminders(event, minutes, "minutes");
                }
                reminderCursor.close();
            }
            Cursor calendarCursor = contentResolver.query(Calendars.contentUri, new String[]{"account_name", "account_type"}, "_id=?", new String[]{String.valueOf(calendarId)}, null);
            if (calendarCursor != null) {
                if (calendarCursor.moveToFirst()) {
                    // accountName stays empty if the calendar row is not found, and then the
                    // attendee filter below only excludes empty emails.
                    accountName = calendarCursor.getString(calendarCursor.getColumnIndex("account_name"));
                    initAccount(account, accountName, calendarCursor.getString(calendarCursor.getColumnIndex("account_type")));
                }
                calendarCursor.close();
            }
            // The account owner is not listed among the attendees
            Cursor attendeeCursor = contentResolver.query(Attendees.contentUri, new String[]{"attendeeEmail"}, "event_id=? AND attendeeEmail<>?", new String[]{eventId, accountName}, null);
            if (attendeeCursor != null) {
                if (attendeeCursor.moveToFirst()) {
                    String[] emails = new String[attendeeCursor.getCount()];
                    int emailColumn = attendeeCursor.getColumnIndex("attendeeEmail");
                    int count = 0;
                    do {
                        count++;
                        emails[count - 1] = attendeeCursor.getString(emailColumn);
                    } while (attendeeCursor.moveToNext());
                    EventImpl.setAttendees(event, emails, "attendeeEmail");
                }
                attendeeCursor.close();
            }
            return true;
        }
        if (query != null) {
            query.close();
        }
        return false;
    }

    // Parses an RFC 2445 duration such as "P1W", "P2DT3H" or "-P3600S" into milliseconds
    private static long parseDuration(String duration) {
        int length = duration.length();
        // A string shorter than two characters, or one not starting with an optional '-' and then
        // 'P', gives 0.
        if (length < 2) {
            return 0L;
        }
        int sign = 1;
        int index = 0;
        if (duration.charAt(index) == '-') {
            sign = -1;
            index++;
        }
        if (duration.charAt(index) != 'P') {
            return 0L;
        }
        index++;
        long days = 0;
        int number = 0;
        long seconds = 0;
        long minutes = 0;
        long hours = 0;
        long weeks = 0;
        while (index < length) {
            char ch = duration.charAt(index);
            // Digits build up number until a unit letter stores and resets it. 'T' is skipped
            // without resetting. A repeated unit overwrites the earlier value, trailing digits
            // with no unit are dropped, and any other character makes the whole result 0.
            if (ch >= '0' && ch <= '9') {
                number = number * 10 + (ch - '0');
            } else if (ch == 'W') {
                weeks = number;
                number = 0;
            } else if (ch == 'H') {
                hours = number;
                number = 0;
            } else if (ch == 'M') {
                minutes = number;
                number = 0;
            } else if (ch == 'S') {
                seconds = number;
                number = 0;
            } else if (ch == 'D') {
                days = number;
                number = 0;
            } else if (ch != 'T') {
                return 0L;
            }
            index++;
        }
        // Example: "P2DT3H" gives (2*86400 + 3*3600) * 1000 = 183,600,000 ms, and "-P3600S" gives
        // -3,600,000.
        return sign * 1000 * (weeks * 604800L + days * 86400L + hours * 3600L + minutes * 60L + seconds);
    }

    @Keep
    public static String[] findEvents(String selection) {
        Cursor query = getContentResolver().query(Events.contentUri, new String[]{"_id"}, selection, null, "dtstart ASC");
        String[] ids = null;
        if (query != null) {
            if (query.moveToFirst()) {
                int columnIndex = query.getColumnIndex("_id");
                ids = new String[query.getCount()];
                int i = 0;
                do {
                    ids[i] = String.valueOf(query.getLong(columnIndex));
                    i++;
                } while (query.moveToNext());
            }
            query.close();
        }
        return ids;
    }

    /**
     * Supplies eventTimezone for addEvent and updateEvent.
     */
    private static String getTimeZoneName(long event) {
        String timeZone = EventImpl.getTimeZone(event);
        // An empty or missing zone falls back to the default zone's id.
        return (timeZone == null || timeZone.length() == 0) ? TimeZone.getDefault().getID() : timeZone;
    }

    /**
     * Turns EventImpl's integer recurrence code into a rule string. Null means not recurring,
     * which selects dtend over duration below.
     */
    private static String getRecurrenceRule(long event) {
        return EventImpl.getRecurrenceFromInt(EventImpl.getRecurrence(event));
    }

    /**
     * Both offsets are taken at the given instant, and unknown zone ids resolve to GMT as
     * TimeZone.getTimeZone does. Example: from "UTC" to a +03:00 zone, the shift is -(0 -
     * 10,800,000), so the result is time + 3 hours.
     */
    public static long convertTimeZone(long time, String fromZone, String toZone) {
        TimeZone fromTimeZone = TimeZone.getTimeZone(fromZone);
        TimeZone toTimeZone = TimeZone.getTimeZone(toZone);
        return time - (fromTimeZone.getOffset(time) - toTimeZone.getOffset(time));
    }

    @Keep
    public static String addEvent(String calendarId, long event) {
        ContentResolver contentResolver = getContentResolver();
        long startDate = EventImpl.getStartDate(event);
        long endDate = EventImpl.getEndDate(event);
        boolean allDay = EventImpl.getAllDay(event);
        // Shifts local wall-clock times to UTC-based values before storing, the mirror of
        // getEvent.
        if (!allDay && compatibilityMode) {
            TimeZone timeZone = TimeZone.getDefault();
            endDate = convertTimeZone(endDate, timeZone.getID(), "UTC");
            startDate = convertTimeZone(startDate, timeZone.getID(), "UTC");
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("calendar_id", Long.valueOf(calendarId));
        contentValues.put("title", EventImpl.getSubject(event));
        contentValues.put("dtstart", Long.valueOf(startDate));
        String recurrenceRule = getRecurrenceRule(event);
        // Recurring events need a duration instead of an end time
        if (recurrenceRule != null) {
            contentValues.putNull("dtend");
            // The span is written in whole seconds, rounded toward zero. Example: start 0 and end
            // 5,400,000 give "P5400S", which parseDuration reads back as 5,400,000.
            contentValues.put("duration", "P" + ((endDate - startDate) / 1000) + "S");
        } else {
            contentValues.putNull("duration");
            contentValues.put("dtend", Long.valueOf(endDate));
        }
        contentValues.put("eventLocation", EventImpl.getLocation(event));
        contentValues.put("description", EventImpl.getDescription(event));
        contentValues.put("allDay", Integer.valueOf(EventImpl.booleanToInt(allDay)));
        contentValues.put("rrule", recurrenceRule);
        contentValues.put("organizer", EventImpl.getOrganizer(event));
        contentValues.put("eventTimezone", getTimeZoneName(event));
        long eventId = ContentUris.parseId(contentResolver.insert(Events.contentUri, contentValues));
        // Reminders and attendees are written only when the inserted URI carries a valid id.
        if (eventId == -1) {
            return null;
        }
        int[] reminders = EventImpl.getReminders(event);
        for (int minutes : reminders) {
            // The values object is reused, so clearing it keeps event columns out of the child
            // rows. Each reminder and each attendee becomes one row.
            contentValues.clear();
            contentValues.put("event_id", Long.valueOf(eventId));
            contentValues.put("minutes", Integer.valueOf(minutes));
            contentResolver.insert(Reminders.contentUri, contentValues);
        }
        String[] attendees = EventImpl.getAttendees(event);
        for (String attendee : attendees) {
            contentValues.clear();
            contentValues.put("event_id", Long.valueOf(eventId));
            contentValues.put("attendeeEmail", attendee);
            contentResolver.insert(Attendees.contentUri, contentValues);
        }
        return String.valueOf(eventId);
    }

    @Keep
    public static void updateEvent(String eventId, long event) {
        ContentResolver contentResolver = getContentResolver();
        long startDate = EventImpl.getStartDate(event);
        long endDate = EventImpl.getEndDate(event);
        if (!EventImpl.getAllDay(event) && compatibilityMode) {
            TimeZone timeZone = TimeZone.getDefault();
            startDate = convertTimeZone(startDate, timeZone.getID(), "UTC");
            endDate = convertTimeZone(endDate, timeZone.getID(), "UTC");
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", EventImpl.getSubject(event));
        contentValues.put("dtstart", Long.valueOf(startDate));
        if (getRecurrenceRule(event) != null) {
            contentValues.putNull("dtend");
            contentValues.put("duration", "P" + ((endDate - startDate) / 1000) + "S");
        } else {
            contentValues.putNull("duration");
            contentValues.put("dtend", Long.valueOf(endDate));
        }
        contentValues.put("eventLocation", EventImpl.getLocation(event));
        contentValues.put("description", EventImpl.getDescription(event));
        contentValues.put("allDay", Integer.valueOf(EventImpl.booleanToInt(EventImpl.getAllDay(event))));
        contentValues.put("rrule", getRecurrenceRule(event));
        contentValues.put("organizer", EventImpl.getOrganizer(event));
        contentValues.put("eventTimezone", getTimeZoneName(event));
        // Reminders and attendees are replaced wholesale, deleted first and then reinserted, only
        // when the update changed at least one row.
        if (contentResolver.update(Events.contentUri, contentValues, "_id=?", new String[]{eventId}) != 0) {
            contentResolver.delete(Reminders.contentUri, "event_id=?", new String[]{eventId});
            for (int minutes : EventImpl.getReminders(event)) {
                contentValues.clear();
                contentValues.put("event_id", Long.valueOf(eventId));
                contentValues.put("minutes", Integer.valueOf(minutes));
                contentResolver.insert(Reminders.contentUri, contentValues);
            }
            contentResolver.delete(Attendees.contentUri, "event_id=?", new String[]{eventId});
            for (String attendee : EventImpl.getAttendees(event)) {
                contentValues.clear();
                contentValues.put("event_id", Long.valueOf(eventId));
                contentValues.put("attendeeEmail", attendee);
                contentResolver.insert(Attendees.contentUri, contentValues);
            }
        }
    }

    @Keep
    public static void deleteEvent(String eventId) {
        // Removes the event row first and then its reminder and attendee rows, all matched by the
        // same id. The calls have no version gate.
        String[] args = {eventId};
        ContentResolver contentResolver = getContentResolver();
        contentResolver.delete(Events.contentUri, "_id=?", args);
        contentResolver.delete(Reminders.contentUri, "event_id=?", args);
        contentResolver.delete(Attendees.contentUri, "event_id=?", args);
    }

    @SuppressLint({"Range"})
    @Keep
    public static String getEventCalendar(String eventId) {
        // Stays null when no event has that id.
        String calendarId = null;
        Cursor query = getContentResolver().query(Events.contentUri, new String[]{"calendar_id"}, "_id=?", new String[]{eventId}, null);
        if (query != null) {
            if (query.moveToFirst()) {
                calendarId = String.valueOf(query.getLong(query.getColumnIndex("calendar_id")));
            }
            query.close();
        }
        return calendarId;
    }

    @Keep
    public static boolean calendarEditingSupported() {
        // True on API 16 and up, the same gate used by addCalendar, updateCalendar and
        // deleteCalendar; event methods have no such gate.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Keep
    public static void setCompatibilityMode(boolean enabled) {
        // Affects only later getEvent, addEvent and updateEvent calls. Events stored under the
        // other setting are read with the wrong shift.
        compatibilityMode = enabled;
    }
}
