/*
 * Thread factory for a pool that names each thread with a running counter. It places threads in
 * the security manager's thread group, or else the creating thread's group, and wraps every task
 * so its thread first applies the configured priority.
 */
package com.lormevio.accounting.util;

import android.os.Process;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lormevio.accounting.util.AppConfig;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger threadCounter = new AtomicInteger(1);
    private final ThreadGroup group;
    private int priority;

    public NamedThreadFactory(int priority) {
        SecurityManager s = System.getSecurityManager();
        group = s != null ? s.getThreadGroup() :
                Thread.currentThread().getThreadGroup();
        this.priority = priority;
    }

    @Override
    public Thread newThread(@NonNull final Runnable runnable) {
        // The counter starts at 1, so the first thread is jz_thread_pool->1.
        final String threadName = "jz_thread_pool->" + threadCounter.getAndIncrement();
        Thread ret = new Thread(group, new Runnable() {

            @Override
            public void run() {
                // priority is an android.os.Process value. It is applied from inside the new
                // thread because setThreadPriority without a tid changes the calling thread.
                if (Process.getThreadPriority(Process.myTid()) != priority) {
                    Process.setThreadPriority(priority);
                }
                if (AppConfig.DEBUG) {
                    Log.e("---", "create worker thread->" + threadName);
                }
                runnable.run();
            }
        }, threadName, 0);
        // A new thread inherits daemon status from its creator; resetting it keeps every pool
        // thread non-daemon.
        if (ret.isDaemon())
            ret.setDaemon(false);
        return ret;
    }
}
