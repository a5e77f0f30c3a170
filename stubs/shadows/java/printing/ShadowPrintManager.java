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
 * job's name, adapter and attributes, for a test to drive the adapter as the spooler would.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    public static String jobName;
    public static PrintDocumentAdapter adapter;
    public static PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
        jobName = printJobName;
        adapter = documentAdapter;
        attributes = printAttributes;
        return null;
    }

    @Resetter
    public static void reset() {
        jobName = null;
        adapter = null;
        attributes = null;
    }
}
