package providers;

/**
 * Stands in for the system calendar provider (authority com.android.calendar), which Robolectric
 * lacks: in-memory SQLite tables with only the URIs and columns CalendarManagerImpl uses,
 * /calendars, /events, /reminders and /attendees. Query parameters (the sync-adapter ones) are
 * ignored. A run registers it with Robolectric.setupContentProvider(StubCalendarProvider.class,
 * "com.android.calendar").
 */
public class StubCalendarProvider extends StubProvider {

    public StubCalendarProvider() {
        super("CREATE TABLE calendars(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                        + " name TEXT, calendar_displayName TEXT, calendar_color INTEGER)",
                "CREATE TABLE events(_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                        + " dtstart INTEGER, dtend INTEGER, eventLocation TEXT, description TEXT, allDay INTEGER, rrule TEXT,"
                        + " organizer TEXT, eventTimezone TEXT, duration TEXT, _sync_id TEXT)",
                "CREATE TABLE reminders(_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER)",
                "CREATE TABLE attendees(_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeEmail TEXT)");
        // Deleting an event here leaves its reminders and attendees rows, which the platform
        // provider removes along with the event.
        for (String table : new String[] {"calendars", "events", "reminders", "attendees"})
            path("com.android.calendar", table, table);
    }
}
