package providers;

/**
 * Stands in for the system call log provider (authority call_log), which Robolectric lacks: an
 * in-memory SQLite table with only the URI and columns CallLogImpl and TelephonyToolsImpl use,
 * /calls (number, date, type, duration). A run registers it with
 * Robolectric.setupContentProvider(StubCallLogProvider.class, "call_log").
 */
public class StubCallLogProvider extends StubProvider {

    public StubCallLogProvider() {
        super("CREATE TABLE calls(_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, type INTEGER,"
                + " duration INTEGER)");
        path("call_log", "calls", "calls");
    }
}
