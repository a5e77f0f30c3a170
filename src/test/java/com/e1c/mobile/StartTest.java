/*
 * Starting the app is checked through the order of the native calls NativeCore records. A normal
 * start loads libraries, initialises, reports the state change, and then reports the visible area
 * of a root that fills the window. When library loading fails, start stops after that first call
 * and shows an error dialog whose button finishes the activity.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {

    @Test
    public void startReachesTheFirstContentView() {
        startApp(null);
        // The visible-area report comes last, so waiting for it ensures the whole start sequence
        // has been recorded.
        waitFor(() -> NativeCore.last("App.NativeOnDesktopVisibleAreaChanged") != null);

        assertEquals(Arrays.asList("App.NativeLoadLibs", "App.NativeAppInit", "App.NativeApplicationStateChanged",
                "App.NativeOnDesktopVisibleAreaChanged"), NativeCore.names());
        assertNull(NativeCore.last("App.NativeAppInit").arg(0));
        assertEquals(true, NativeCore.last("App.NativeApplicationStateChanged").arg(0));
        // The content view native showed sits in the root view; the splash went into it.
        assertTrue(app.contentView instanceof UIView);
        assertSame(app.contentView.getParent(), ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(app.contentView.getChildAt(0) instanceof TextView);
        // No action bar: the root fills the window, and native gets the whole of it.
        ViewGroup root = (ViewGroup) app.contentView.getParent();
        assertEquals(Arrays.asList(0, 0, 320, 470), Arrays.asList(root.getLeft(), root.getTop(), root.getWidth(), root.getHeight()));
        // Native is given the root's own width and height, 320 and 470, with 0 as the third
        // argument.
        assertEquals(Arrays.asList(320, 470, 0), Arrays.asList(NativeCore.last("App.NativeOnDesktopVisibleAreaChanged").args));
    }

    @Test
    public void failedLibrariesShowTheErrorDialogWhoseButtonFinishes() {
        // Answering false from NativeLoadLibs makes start stop there: it is the only recorded
        // call, and no content view is set.
        NativeCore.answer("App.NativeLoadLibs", a -> false);
        startApp(null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertNull(app.contentView);
        assertEquals(Arrays.asList("App.NativeLoadLibs"), NativeCore.names());
        assertEquals(app.getString(R.string.err_libs), org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        // idle() lets the finish queued by the click run before isFinishing is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(app.isFinishing());
    }
}
