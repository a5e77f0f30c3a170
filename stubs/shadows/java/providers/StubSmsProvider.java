package providers;

/**
 * Stands in for the system SMS and MMS providers (authorities sms and mms), which Robolectric
 * lacks: in-memory SQLite tables with only the URIs and columns SMSLogImpl uses. content://sms
 * (address, date, date_sent, body, type, read); content://mms, the pdu table (date, date_sent,
 * msg_box, read); content://mms/#/addr (msg_id, address); content://mms/part (mid, ct, _data,
 * text) and content://mms/part/#, which opens the file _data names. A run registers it for each
 * authority with Robolectric.setupContentProvider(StubSmsProvider.class, "sms") and
 * (StubSmsProvider.class, "mms").
 */
public class StubSmsProvider extends StubProvider {

    public StubSmsProvider() {
        super("CREATE TABLE sms(_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, date INTEGER, date_sent INTEGER,"
                        + " body TEXT, type INTEGER, read INTEGER)",
                "CREATE TABLE pdu(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, date_sent INTEGER, msg_box INTEGER,"
                        + " read INTEGER)",
                "CREATE TABLE addr(_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT)",
                "CREATE TABLE part(_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, _data TEXT, text TEXT)");
        path("sms", null, "sms");
        path("mms", null, "pdu");
        path("mms", "#/addr", "addr");
        path("mms", "part", "part");
        path("mms", "part/#", "part");
    }
}
