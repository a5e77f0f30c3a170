/*
 * Lets native code run its callbacks on Java threads. Work items run at once on a shared pool,
 * timers run after a delay on the same pool, and other calls are posted to the activity's UI
 * thread. Each task carries only the native pointer it was given and passes it back to the
 * matching native callback. ensureExecutor must run before any work item or timer is dispatched,
 * and shutdownExecutor ends the pool.
 */
package com.e1c.mobile;

import android.app.Activity;

import androidx.annotation.Keep;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class UIThread
{
    private static class SystemThreadTask implements Runnable
    {
        long ptr;

        void setPtr(long ptr)
        {
            this.ptr = ptr;
        }

        @Override
        public void run()
        {
            runOnSystemThread(ptr);
        }
    }

    private static class WorkItemTask implements Runnable
    {
        long ptr;

        WorkItemTask(long ptr)
        {
            this.ptr = ptr;
        }

        @Override
        public void run()
        {
            runWorkItem(ptr);
        }
    }

    private static class TimerTask implements Runnable
    {
        long ptr;

        TimerTask(long ptr)
        {
            this.ptr = ptr;
        }

        @Override
        public void run()
        {
            runTimer(ptr);
        }
    }

    /**
     * Null until ensureExecutor runs, and null again after shutdownExecutor; dispatchWorkItem and
     * dispatchTimer use it without checking.
     */
    private static ScheduledThreadPoolExecutor executor;

    @Keep
    public static void dispatchWorkItem(long ptr)
    {
        // Runs as soon as one of the pool threads is free.
        executor.execute(new WorkItemTask(ptr));
    }

    @Keep
    public static void dispatchTimer(long ptr, long delayMs)
    {
        executor.schedule(new TimerTask(ptr), delayMs, TimeUnit.MILLISECONDS);
    }

    @Keep
    public static void ucall(long ptr)
    {
        Activity activity = App.sActivity;
        // With no activity, the call is not posted and the native pointer is not passed on.
        if(activity != null)
        {
            SystemThreadTask systemTask = new SystemThreadTask();
            systemTask.setPtr(ptr);
            activity.runOnUiThread(systemTask);
        }
    }

    @Keep
    public static void syncHourglassOnUIThread()
    {
        Activity activity = App.sActivity;
        if(activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    hourglassSync();
                }
            });
        }
    }

    public static void ensureExecutor()
    {
        if(executor == null)
            executor = new ScheduledThreadPoolExecutor(15);
    }

    public static void shutdownExecutor()
    {
        if(executor != null)
        {
            try
            {
                executor.shutdown();
                // Waits at most 10 seconds for tasks already submitted; an interrupt ends the wait
                // early and is not rethrown.
                executor.awaitTermination(10000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
            // Cleared so that a later ensureExecutor call creates a fresh pool.
            executor = null;
        }
    }

    private static native void workItemCallback(long ptr);

    private static native void timerCallback(long ptr);

    static void runWorkItem(long ptr)
    {
        workItemCallback(ptr);
    }

    static void runTimer(long ptr)
    {
        timerCallback(ptr);
    }

    private static native void PerformOnSystemThread(long ptr);

    static void runOnSystemThread(long ptr)
    {
        PerformOnSystemThread(ptr);
    }

    private static native void NativeHourglassSync();

    static void hourglassSync()
    {
        NativeHourglassSync();
    }
}
