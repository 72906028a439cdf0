/*
 * Turns engine error callbacks into text. Each message is logged under TAG and, when a handler was
 * given, also posted to it as a PRINT message whose obj is the text.
 */
package com.elneren.inspect.listener;

import android.os.Handler;
import android.util.Log;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.elneren.inspect.utils.MainHandlerConstant;

/**
 * 把合成引擎的回调转成日志消息（PRINT）发给界面线程的 Handler。
 */
public class UiMessageListener implements SpeechSynthesizerListener, MainHandlerConstant {

    private static final String TAG = "UiMessageListener";

    private Handler mainHandler;

    public UiMessageListener(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    @Override
    public void onError(String utteranceId, SpeechError speechError) {
        // The sequence part is appended only for a non-null utteranceId, so an error without one
        // ends at its error code.
        sendMessage("错误发生：" + speechError.description + "，错误编码：" + speechError.code
                + (utteranceId == null ? "" : "，序列号：" + utteranceId));
    }

    protected void sendMessage(String message) {
        Log.i(TAG, message);
        if (mainHandler != null) {
            mainHandler.obtainMessage(PRINT, message).sendToTarget();
        }
    }
}
