/*
 * Two shared single-thread executors, so tasks on each one run one at a time, in submission order.
 */
package com.e1c.mobile.videocalls;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ExecutorHolder {
    public final static Executor workerExecutor = Executors.newSingleThreadExecutor();
    public final static Executor callbackExecutor = Executors.newSingleThreadExecutor();
}
