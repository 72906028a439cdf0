/*
 * Shares one cached thread pool across the process. addTask hands each task to it, to run on an
 * idle thread or a new one, so tasks may run at the same time and in no fixed order.
 */
package com.valdeto.serialportlib.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {

    private static final ThreadPoolManager instance = new ThreadPoolManager();

    private final ExecutorService executorService = Executors.newCachedThreadPool();

    private ThreadPoolManager() {
    }

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public void addTask(Runnable task) {
        executorService.execute(task);
    }
}
