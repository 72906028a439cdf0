/*
 * Static helpers for moving work between a shared cached thread pool and the Android main thread.
 * executeTaskWithSubThread offloads work only when called on the main thread and otherwise runs it
 * inline, and executeTaskWithMainThread does the reverse through a lazily created main-Looper
 * Handler. executeTaskWithDeivce keeps the newest accepted timestamp for each device id in
 * deviceMap and skips older requests. A task that returns false or throws restores the previous
 * timestamp: with a stored value of 50, a request at 100 runs, one at 90 is skipped, and if the
 * 100 task fails the value returns to 50 so the 90 request would now run.
 */
package com.elneren.inspect.finger;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//子线程操作类
public class ThreadTool {

    public static abstract interface ResultTask {
        boolean execute();
    }

    /**
     * Restores oldTime only if the map still holds this task's own timestamp, so a newer accepted
     * request is never overwritten by the rollback.
     */
    static class DeviceTask implements Runnable {
        String deviceId;
        long timeMillis;
        ResultTask task;
        Long oldTime;

        public DeviceTask(String deviceId, long timeMillis, Long oldTime, ResultTask task) {
            this.deviceId = deviceId;
            this.timeMillis = timeMillis;
            this.task = task;
            this.oldTime = oldTime;
        }

        @Override
        public void run() {
            try {
                if (!task.execute()) {
                    synchronized (ThreadTool.class) {
                        if (deviceMap.get(deviceId) == timeMillis) {
                            deviceMap.put(deviceId, oldTime);
                        }
                    }
                }
            } catch (Exception e) {
                synchronized (ThreadTool.class) {
                    if (deviceMap.get(deviceId) == timeMillis) {
                        deviceMap.put(deviceId, oldTime);
                    }
                }
            }
        }

    }

    /**
     * Guarded by the ThreadTool.class lock, the same lock the static synchronized
     * executeTaskWithDeivce holds.
     */
    static Map<String, Long> deviceMap = new HashMap<String, Long>();
    /**
     * The cached pool creates threads on demand and reuses idle ones, so tasks are never queued
     * behind one another.
     */
    static ExecutorService mExecutorService = Executors.newCachedThreadPool();

    /**
     * Always uses the pool, even when the caller is already off the main thread.
     */
    public static void executeTaskWithNewSubThread(Runnable runnable) {
        mExecutorService.execute(runnable);
    }

    public static void executeTaskWithSubThread(Runnable runnable) {
        if (isMainThread()) {
            mExecutorService.execute(runnable);
        } else {
            runnable.run();
        }
    }

    public static void executeTaskWithSubThread(Runnable runnable, ExecutorService mExecutorService) {
        if (isMainThread()) {
            mExecutorService.execute(runnable);
        } else {
            runnable.run();
        }
    }

    public static synchronized void executeTaskWithDeivce(String deviceId, long timeMillis, ResultTask task) {
        Long oldTime = deviceMap.get(deviceId);
        if (oldTime == null || timeMillis > oldTime) {
            deviceMap.put(deviceId, timeMillis);
            mExecutorService.execute(new DeviceTask(deviceId, timeMillis, oldTime, task));
        }
    }

    static Handler mMainHandler;

    public static void executeTaskWithMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            getmMainHandler().post(runnable);
        }
    }

    /**
     * Lazy creation with a second null check under the class lock, so only one main-thread Handler
     * is built.
     */
    public static Handler getmMainHandler() {
        if (mMainHandler == null) {
            synchronized (ThreadTool.class) {
                if (mMainHandler == null) {
                    mMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mMainHandler;
    }

    public static void sleep(long timeMillis) {
        try {
            Thread.sleep(timeMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the current thread's Looper is the main Looper.
     */
    public static boolean isMainThread() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            return true;
        }
        return false;
    }
}
