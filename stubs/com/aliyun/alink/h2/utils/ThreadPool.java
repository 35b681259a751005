package com.aliyun.alink.h2.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for LinkKit's thread pool: a real scheduled executor, on daemon threads.
 */
public class ThreadPool {

    private static final ScheduledExecutorService sScheduler = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "ThreadPool");
        thread.setDaemon(true);
        return thread;
    });

    public static ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return sScheduler.scheduleAtFixedRate(command, initialDelay, period, unit);
    }
}
