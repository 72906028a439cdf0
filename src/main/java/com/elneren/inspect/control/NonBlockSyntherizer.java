/*
 * Runs the synthesis engine's setup and teardown on its own HandlerThread rather than on the
 * calling thread. The constructor starts that thread and then posts INIT with the config, while
 * release posts RELEASE and asks the thread to quit. Both messages pass through one queue, so they
 * are handled in the order posted and on the same worker thread.
 */
package com.elneren.inspect.control;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * 在子线程 HandlerThread 中初始化和释放合成引擎，不阻塞主线程；结果仍发给 mainHandler。
 */
public class NonBlockSyntherizer extends MySyntherizer {

    private static final int INIT = 1;

    private static final int RELEASE = 11;

    private HandlerThread hThread;

    private Handler tHandler;

    public NonBlockSyntherizer(Context context, InitConfig initConfig, Handler mainHandler) {
        super(context, mainHandler);
        // initThread must come first, because runInHandlerThread uses tHandler, which stays null
        // until initThread builds it.
        initThread();
        runInHandlerThread(INIT, initConfig);
    }

    protected void initThread() {
        hThread = new HandlerThread("NonBlockSyntherizer-thread");
        hThread.start();
        tHandler = new Handler(hThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case INIT:
                        init((InitConfig) msg.obj);
                        break;
                    case RELEASE:
                        // Calls the parent's release directly; calling this class's release here
                        // would only post RELEASE again.
                        NonBlockSyntherizer.super.release();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void release() {
        runInHandlerThread(RELEASE, null);
        // quitSafely still delivers messages already due, so the RELEASE just posted is handled
        // before the looper stops.
        hThread.quitSafely();
    }

    private void runInHandlerThread(int action, Object obj) {
        tHandler.obtainMessage(action, obj).sendToTarget();
    }
}
