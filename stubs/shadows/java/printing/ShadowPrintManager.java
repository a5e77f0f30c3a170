package printing;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the print spooler behind android.print.PrintManager, which Robolectric lacks: print() keeps the
 * job's adapter and attributes, for a test to drive the adapter as the spooler would.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    public static PrintDocumentAdapter adapter;
    public static PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
        adapter = documentAdapter;
        attributes = printAttributes;
        // This always returns null, where PrintManager returns the new PrintJob; no spooler ever
        // calls the adapter.
        return null;
    }

    @Resetter
    public static void reset() {
        adapter = null;
        attributes = null;
    }
}
