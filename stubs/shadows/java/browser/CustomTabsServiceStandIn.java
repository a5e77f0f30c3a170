/*
 * Binding hands clients ICustomTabsService.Default itself, since attachInterface makes
 * queryLocalInterface return it in-process.
 */
package browser;

import android.os.Binder;
import android.support.customtabs.ICustomTabsService;

/**
 * Stands in for a browser's Custom Tabs service, which Robolectric lacks: a binder whose service
 * answers every call with the defaults (no session, no warm-up), so androidx.browser launches the
 * tab without a session, as it does with a browser that grants none.
 */
public class CustomTabsServiceStandIn extends Binder {

    public CustomTabsServiceStandIn() {
        attachInterface(new ICustomTabsService.Default(), ICustomTabsService.DESCRIPTOR);
    }
}
