/*
 * Base class for the Robolectric tests. Each test starts with NativeCore cleared and ends with the
 * statics of App, Starter, Utils and UIThread put back, so nothing one test records or caches is
 * seen by the next. Subclasses call startApp to build App through its lifecycle, then poll with
 * waitFor, which runs the main looper's pending tasks between checks.
 */
package com.e1c.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts App as the launcher does, with the native side played by NativeCore; resets statics. */
public abstract class AppRun {

    /**
     * Set by startApp and null before it. It is kept so a test can drive later lifecycle steps of
     * the same activity.
     */
    protected ActivityController<App> controller;
    protected App app;

    @Before
    public void resetNative() {
        NativeCore.reset();
    }

    @After
    public void resetStatics() {
        App.sActivity = null;
        ReflectionHelpers.setStaticField(App.class, "sDeviceOrientation", -1);
        App.sPermissionListeners.clear();
        Starter.cmdLine = null;
        Starter.deepLink = null;
        Starter.fileShareUris = null;
        Starter.fileShareStrings = null;
        Starter.mimeType = null;
        Starter.editMode = false;
        Starter.extras = null;
        // The cache path of a finished test is a folder Robolectric deletes in the background.
        ReflectionHelpers.setStaticField(Utils.class, "cacheDirectory", null);
        UIThread.shutdownExecutor();
    }

    /** Launches App with the intent (the launcher's when null) and waits for the content view. */
    protected App startApp(Intent intent) {
        if (intent == null)
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Pins the component, so even the bare launcher intent resolves to App.
        intent.setClassName("com.e1c.mobile", App.class.getName());
        controller = Robolectric.buildActivity(App.class, intent).setup();
        app = controller.get();
        // contentView can still be null when setup returns, so the looper is drained until it is
        // set.
        waitFor(() -> app.contentView != null);
        return app;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (5 s at most). */
    protected static boolean waitFor(BooleanSupplier condition) {
        // 250 rounds with a 20 ms sleep cap the wait at about 5 s. Each round idles first, so
        // tasks that were just posted run before the check.
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last check after the final sleep. A timeout returns false instead of throwing, so
        // the caller makes the assertion.
        return condition.getAsBoolean();
    }
}
