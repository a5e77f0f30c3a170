/*
 * Tests CalendarManagerImpl and EventImpl against StubCalendarProvider, registered under the
 * calendar authority. NativeCore plays the native objects. Before a write, the test puts property
 * values under a handle. After a read, it inspects the setter calls recorded for a fresh handle,
 * or the values those setters stored. callsFor picks the calls for one handle and rows dumps a
 * provider table. Compatibility mode, the cached resolver and the default time zone are static, so
 * they are restored after every test.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import nativecore.NativeCore;
import providers.StubCalendarProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 16: calendars and events, as native calls CalendarManagerImpl and EventImpl, over the stand-in calendar provider. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends AppRun {

    // 2025-03-03T09:00:00Z
    private static final long START = 1740992400000L;
    /**
     * Captured at class load so tests that change the default zone can put it back.
     */
    private static final TimeZone zone = TimeZone.getDefault();

    @Before
    public void start() {
        startApp(null);
        Robolectric.setupContentProvider(StubCalendarProvider.class, "com.android.calendar");
    }

    @After
    public void forgetStatics() {
        CalendarManagerImpl.cachedResolver = null;
        CalendarManagerImpl.setCompatibilityMode(false);
        TimeZone.setDefault(zone);
    }

    /** Native event e: a weekly half-hour standup with two reminders and three attendees, one of them the owner. */
    private static void standup(long e, long start) {
        NativeCore.put(e, "Subject", "Standup");
        NativeCore.put(e, "StartDate", start);
        // The end is 1800000 ms, that is 30 minutes, after the start.
        NativeCore.put(e, "EndDate", start + 1800000);
        NativeCore.put(e, "Location", "Room 1");
        NativeCore.put(e, "Description", "daily");
        // 2 maps to FREQ=WEEKLY, per getRecurrenceFromInt checked in the last test.
        NativeCore.put(e, "Recurrence", 2);
        NativeCore.put(e, "Organizer", "boss@x.org");
        NativeCore.put(e, "TimeZone", "Europe/Moscow");
        NativeCore.put(e, "Reminders", new int[] {10, 60});
        // The LOCAL entry does not come back when the event is read; only the two addresses do.
        NativeCore.put(e, "Attendees", new String[] {"a@x.org", "LOCAL", "b@x.org"});
    }

    private static List<String> callsFor(long handle) {
        List<String> calls = new ArrayList<>();
        // Keeps calls whose first argument equals the handle. Long.valueOf makes the boxed
        // comparison match Long arguments only. The class prefix is stripped, leaving
        // "method(args)".
        for (NativeCore.Call call : NativeCore.calls())
            if (call.args.length > 0 && Long.valueOf(handle).equals(call.arg(0)))
                calls.add(call.toString().replaceFirst("^\\w+\\.", ""));
        return calls;
    }

    private List<String> rows(String table, String selection) {
        List<String> rows = new ArrayList<>();
        // Sorting by _id gives insertion order.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table), null, selection, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Starts at column 1 to skip _id. Null cells print as "null", joined by single
                // spaces.
                for (int i = 1; i < c.getColumnCount(); i++)
                    row.append(i > 1 ? " " : "").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void defaultCalendarIsMadeLocalThenPickedAmongOthers() {
        // With no calendars, a local one is created and gets id 1. Its row is LOCAL in four
        // columns and color -16777216, that is 0xFF000000. Asking again returns the same id.
        assertEquals("1", CalendarManagerImpl.getDefaultCalendar());
        assertEquals(Arrays.asList("LOCAL LOCAL LOCAL LOCAL -16777216"), rows("calendars", null));
        assertEquals("1", CalendarManagerImpl.getDefaultCalendar());

        CalendarManagerImpl.addCalendar("a@x.org", "com.google", "Work", 255);
        CalendarManagerImpl.addCalendar("a@x.org", "com.google", "Trips", 255);
        // Once other calendars exist and none has events, 2 is chosen over the local 1. A single
        // event in 3 then makes 3 the default.
        assertEquals("2", CalendarManagerImpl.getDefaultCalendar());
        CalendarManagerImpl.addEvent("3", 1);
        assertEquals("3", CalendarManagerImpl.getDefaultCalendar());
        // Events in 2,2,2,3,3,4,4: calendar 2 has the most.
        CalendarManagerImpl.addCalendar("a@x.org", "com.google", "Home", 255);
        for (String calendar : new String[] {"2", "2", "2", "3", "4", "4"})
            CalendarManagerImpl.addEvent(calendar, 1);
        assertEquals("2", CalendarManagerImpl.getDefaultCalendar());
    }

    @Test
    public void accountsAreTheDevicesAndLocalUnlessThereIsOne() {
        AccountManager am = AccountManager.get(app);
        shadowOf(am).addAccount(new Account("a@x.org", "com.google"));
        shadowOf(am).addAccount(new Account("b@y.org", "com.yandex"));

        // Two device accounts plus the synthetic LOCAL one give 3.
        assertEquals(3, CalendarManagerImpl.getCalendarAccountsNum());
        // Handles receive initAccount in account order, with LOCAL last. getLocalCalendarAccount
        // always gives LOCAL, LOCAL.
        CalendarManagerImpl.getCalendarAccounts(new long[] {11, 12, 13});
        CalendarManagerImpl.getLocalCalendarAccount(14);
        List<String> calls = new ArrayList<>();
        for (long h = 11; h <= 14; h++)
            calls.addAll(callsFor(h));
        assertEquals(Arrays.asList("initAccount(11, \"a@x.org\", \"com.google\")", "initAccount(12, \"b@y.org\", \"com.yandex\")",
                "initAccount(13, \"LOCAL\", \"LOCAL\")", "initAccount(14, \"LOCAL\", \"LOCAL\")"), calls);

        // A device account of type "local" takes the local slot. The count stays 3, and handle 23
        // gets that account instead of the synthetic LOCAL.
        shadowOf(am).addAccount(new Account("Local", "local"));
        assertEquals(3, CalendarManagerImpl.getCalendarAccountsNum());
        CalendarManagerImpl.getCalendarAccounts(new long[] {21, 22, 23});
        assertEquals(Arrays.asList("initAccount(23, \"Local\", \"local\")"), callsFor(23));
    }

    @Test
    public void calendarsAreAddedReadFoundEditedAndDeleted() {
        assertTrue(CalendarManagerImpl.calendarEditingSupported());
        // Ids are handed out in insertion order, 1 then 2.
        assertEquals("1", CalendarManagerImpl.addCalendar("a@x.org", "com.google", "Work", 0xFF0000FF));
        assertEquals("2", CalendarManagerImpl.addCalendar("LOCAL", "LOCAL", "Home", 0xFF00FF00));

        // The first handle receives the account and the second receives the name and color, each
        // tagged with its provider column.
        assertTrue(CalendarManagerImpl.getCalendar("1", 31, 32));
        assertTrue(CalendarManagerImpl.getCalendar("2", 33, 34));
        assertEquals(Arrays.asList("initAccount(31, \"a@x.org\", \"com.google\")"), callsFor(31));
        assertEquals(Arrays.asList("setCalendarName(34, \"Home\", \"calendar_displayName\")",
                "setCalendarColor(34, " + 0xFF00FF00 + ", \"calendar_color\")"), callsFor(34));
        // An unknown id returns false and records nothing on either handle.
        assertFalse(CalendarManagerImpl.getCalendar("99", 35, 36));
        assertEquals(Arrays.asList(), callsFor(35));
        assertEquals(Arrays.asList(), callsFor(36));

        assertArrayEquals(new String[] {"1"}, CalendarManagerImpl.findCalendarsByName("Work"));
        // A null name matches every calendar. No match gives null rather than an empty array.
        assertArrayEquals(new String[] {"1", "2"}, CalendarManagerImpl.findCalendarsByName(null));
        assertNull(CalendarManagerImpl.findCalendarsByName("None"));
        assertArrayEquals(new String[] {"2"}, CalendarManagerImpl.findCalendarsByQuery("account_type='LOCAL'"));
        assertNull(CalendarManagerImpl.findCalendarsByQuery("account_type='none'"));

        // The update changes the display-name and color columns while the other name column keeps
        // "Work". The deleted calendar's row is gone.
        CalendarManagerImpl.updateCalendar("1", "Job", 7);
        CalendarManagerImpl.deleteCalendar("2");
        assertEquals(Arrays.asList("a@x.org com.google Work Job 7"), rows("calendars", null));
    }

    @Test
    public void eventIsWrittenFromANativeEventAndReadIntoAFreshOne() {
        String calendar = CalendarManagerImpl.getDefaultCalendar();
        standup(1, START);
        // Copies native event 1 into the provider and returns the new event id.
        String id = CalendarManagerImpl.addEvent(calendar, 1);

        assertTrue(CalendarManagerImpl.getEvent(id, 2, 7));
        // The read fills fresh handle 2 through setters in a fixed order, each tagged with its
        // column. allDay is false because it was never put, and the global key is null.
        assertEquals(Arrays.asList("setGlobalKey(2, null)", "setSubject(2, \"Standup\", \"title\")",
                "setStartDate(2, " + START + ", \"dtstart\")", "setEndDate(2, " + (START + 1800000) + ", \"dtend\")",
                "setLocation(2, \"Room 1\", \"eventLocation\")", "setDescription(2, \"daily\", \"description\")",
                "setAllDay(2, false, \"allDay\")", "setRecurrence(2, 2, \"rrule\")", "setOrganizer(2, \"boss@x.org\", \"organizer\")",
                "setTimeZone(2, \"Europe/Moscow\", \"eventTimezone\")", "setReminders(2, [10, 60], \"minutes\")",
                "setAttendees(2, [a@x.org, b@x.org], \"attendeeEmail\")"), callsFor(2));
        // Handle 7 gets the account of the event's calendar, the local default.
        assertEquals(Arrays.asList("initAccount(7, \"LOCAL\", \"LOCAL\")"), callsFor(7));

        // A missing event returns false and records nothing.
        assertFalse(CalendarManagerImpl.getEvent("424242", 5, 6));
        assertEquals(Arrays.asList(), callsFor(5));
        assertEquals(Arrays.asList(), callsFor(6));
    }

    @Test
    public void eventsAreFoundByRangeUpdatedAndDeleted() {
        // First: 2000 to 2500 with one 15-minute reminder. Second: starts at 1000, all-day, no
        // end.
        NativeCore.put(1L, "StartDate", 2000L);
        NativeCore.put(1L, "EndDate", 2500L);
        NativeCore.put(1L, "Reminders", new int[] {15});
        NativeCore.put(2L, "StartDate", 1000L);
        NativeCore.put(2L, "AllDay", true);
        String first = CalendarManagerImpl.addEvent("1", 1);
        String second = CalendarManagerImpl.addEvent("1", 2);
        String other = CalendarManagerImpl.addEvent("2", 1);

        // The results match ascending start: second at 1000, then first at 2000. The half-open
        // range [1500, 3000) keeps first and other, both at 2000, and drops second.
        assertArrayEquals(new String[] {second, first}, CalendarManagerImpl.findEvents("calendar_id=1"));
        assertArrayEquals(new String[] {first, other}, CalendarManagerImpl.findEvents("dtstart>=1500 AND dtstart<3000"));
        assertNull(CalendarManagerImpl.findEvents("dtstart>9000"));
        assertEquals("2", CalendarManagerImpl.getEventCalendar(other));
        assertNull(CalendarManagerImpl.getEventCalendar("999"));
        // Second's row is calendar 1, no title, dtstart 1000, dtend 0, allDay 1, and the default
        // zone ID as eventTimezone.
        assertEquals("1 null 1000 0 null null 1 null null " + TimeZone.getDefault().getID() + " null null",
                rows("events", "_id=" + second).get(0));

        NativeCore.put(1L, "Subject", "Moved");
        NativeCore.put(1L, "Reminders", new int[] {5, 30});
        CalendarManagerImpl.updateEvent(first, 1);
        // Updating an id that does not exist must not throw.
        CalendarManagerImpl.updateEvent("999", 2);
        // "1 Moved 2000 2500" is 17 characters, so only the leading columns are compared.
        assertEquals("1 Moved 2000 2500", rows("events", "_id=" + first).get(0).substring(0, 17));
        // First's old 15-minute reminder is replaced by 5 and 30. Other's reminder is untouched
        // and comes first by _id.
        assertEquals(Arrays.asList(other + " 15", first + " 5", first + " 30"), rows("reminders", null));

        // Deleting an event removes its reminders as well.
        CalendarManagerImpl.deleteEvent(first);
        assertArrayEquals(new String[] {second}, CalendarManagerImpl.findEvents("calendar_id=1"));
        assertEquals(Arrays.asList(other + " 15"), rows("reminders", null));
    }

    @Test
    public void compatibilityModeStoresLocalTimesAsUtcAndRecurrenceKeepsOnlyKnownRules() {
        // UTC+3, so local times differ from UTC by 10800000 ms.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        CalendarManagerImpl.setCompatibilityMode(true);
        standup(1, START);
        String id = CalendarManagerImpl.addEvent("1", 1);
        NativeCore.put(1L, "AllDay", true);
        NativeCore.put(1L, "Recurrence", 9);
        String allDay = CalendarManagerImpl.addEvent("1", 1);

        // The timed event's dtstart, the third column, is stored 3 h earlier than the native
        // start.
        assertEquals(String.valueOf(START - 10800000), rows("events", "_id=" + id).get(0).split(" ")[2]);
        // The all-day event is stored with unshifted times, and the unknown recurrence 9 is stored
        // as a null rrule.
        assertTrue(rows("events", "_id=" + allDay).get(0).startsWith("1 Standup " + START + " " + (START + 1800000) + " Room 1 daily 1 null "));
        CalendarManagerImpl.getEvent(id, 2, 7);
        CalendarManagerImpl.getEvent(allDay, 3, 7);
        // Reading back reverses the shift, so both events return START. The unmapped recurrence
        // reads as 0.
        assertEquals(START, NativeCore.get(2L, "StartDate"));
        assertEquals(START + 1800000, NativeCore.get(2L, "EndDate"));
        assertEquals(START, NativeCore.get(3L, "StartDate"));
        assertEquals(0, NativeCore.get(3L, "Recurrence"));

        // An interval-2 daily rule yields 0, while a yearly rule with BYMONTH still yields 4.
        EventImpl.setRecurrenceFromRule(4, "INTERVAL=2;FREQ=DAILY");
        EventImpl.setRecurrenceFromRule(4, "FREQ=YEARLY;BYMONTH=5");
        assertEquals(Arrays.asList("setRecurrence(4, 0, \"rrule\")", "setRecurrence(4, 4, \"rrule\")"), callsFor(4));
        // 1 to 4 map to DAILY, WEEKLY, MONTHLY and YEARLY; 0 maps to no rule.
        assertEquals(Arrays.asList("FREQ=DAILY", "FREQ=WEEKLY", "FREQ=MONTHLY", "FREQ=YEARLY", null), Arrays.asList(
                EventImpl.getRecurrenceFromInt(1), EventImpl.getRecurrenceFromInt(2), EventImpl.getRecurrenceFromInt(3),
                EventImpl.getRecurrenceFromInt(4), EventImpl.getRecurrenceFromInt(0)));
    }
}
