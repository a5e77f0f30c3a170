/*
 * setCalendarColor and setCalendarName also store their value for the calendar handle, which
 * NativeCore.get reads.
 */
package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.CalendarManagerImpl: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.CalendarManagerImpl", isInAndroidSdk = false)
public class ShadowCalendarManagerImpl {

    @Implementation
    protected static void initAccount(long account, String name, String type) {
        NativeCore.call("CalendarManagerImpl.initAccount", void.class, account, name, type);
    }

    @Implementation
    protected static void setCalendarColor(long calendar, int color, String field) {
        NativeCore.call("CalendarManagerImpl.setCalendarColor", void.class, calendar, color, field);
    }

    @Implementation
    protected static void setCalendarName(long calendar, String name, String field) {
        NativeCore.call("CalendarManagerImpl.setCalendarName", void.class, calendar, name, field);
    }
}
