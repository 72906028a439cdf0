/*
 * Configures the SpeechSynthesizer obtained at construction from an InitConfig and reports
 * progress to mainHandler. Each message's what is PRINT, SUCCESS or FAILED, and its obj is the
 * text. speak and batchSpeak return the engine's result code unchanged, and non-zero codes are
 * also sent as PRINT. release stops playback before freeing the engine.
 */
package com.elneren.inspect.control;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizeBag;
import com.baidu.tts.client.SpeechSynthesizer;
import com.elneren.inspect.utils.MainHandlerConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 合成引擎的封装：按 InitConfig 初始化引擎，初始化结果发给 mainHandler（SUCCESS，或 FAILED 带错误信息），
 * 其余过程消息以 PRINT 发出。
 */
public class MySyntherizer implements MainHandlerConstant {

    private static final String TAG = "MySyntherizer";

    /**
     * Obtained once in the constructor; init configures it, and every other method calls it
     * directly.
     */
    protected SpeechSynthesizer mSpeechSynthesizer;

    protected Context context;

    protected Handler mainHandler;

    // 引擎最近一次通过监听报告的错误
    private SpeechError lastError;

    /**
     * Protected, so instances come from subclasses; the engine is only fetched here, and all setup
     * happens in init.
     */
    protected MySyntherizer(Context context, Handler mainHandler) {
        this.context = context;
        this.mainHandler = mainHandler;
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
    }

    /**
     * 初始化引擎，会阻塞（在线授权），可放在子线程调用
     */
    protected boolean init(InitConfig config) {
        sendToUiThread("初始化开始");
        mSpeechSynthesizer.setContext(context);
        // The wrapper records each reported error before passing it to the config's listener, so a
        // failing init can add the error's description.
        mSpeechSynthesizer.setSpeechSynthesizerListener((utteranceId, speechError) -> {
            lastError = speechError;
            config.getListener().onError(utteranceId, speechError);
        });
        mSpeechSynthesizer.setAppId(config.getAppId());
        mSpeechSynthesizer.setApiKey(config.getAppKey(), config.getSecretKey());
        // The serial number is set only when one was supplied.
        if (config.getSn() != null) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUTH_SN, config.getSn());
        }
        // Parameters are applied before initTts, so they take part in initialisation.
        setParams(config.getParams());

        // Cleared just before initTts, so only an error reported during this call can be matched
        // below.
        lastError = null;
        int result = mSpeechSynthesizer.initTts(config.getTtsMode());
        if (result != 0) {
            String error = "initTts 初始化失败，错误码：" + result;
            // The description is added only when the recorded error has the same code; a result of
            // 5 with a recorded code-5 error gets its text, and a recorded code-7 error is left
            // out.
            if (lastError != null && lastError.code == result) {
                error += "，" + lastError.description;
            }
            // Reports FAILED and returns false, without undoing the context, listener or
            // parameters already set.
            sendToUiThread(FAILED, error);
            return false;
        }
        sendToUiThread(SUCCESS, "合成引擎初始化成功");
        return true;
    }

    public int speak(String text) {
        Log.i(TAG, "speak text:" + text);
        // A non-zero result is also sent as a PRINT message; the code is returned either way.
        return checkResult(mSpeechSynthesizer.speak(text), "speak");
    }

    /**
     * 批量合成并播放，每段为（文本，序列号）
     */
    public int batchSpeak(List<Pair<String, String>> texts) {
        List<SpeechSynthesizeBag> bags = new ArrayList<>();
        for (Pair<String, String> pair : texts) {
            SpeechSynthesizeBag bag = new SpeechSynthesizeBag();
            bag.setText(pair.first);
            // A null second element leaves the bag's utterance id unset.
            if (pair.second != null) {
                bag.setUtteranceId(pair.second);
            }
            bags.add(bag);
        }
        return checkResult(mSpeechSynthesizer.batchSpeak(bags), "batchSpeak");
    }

    public void setParams(Map<String, String> params) {
        // A null map is ignored; entries are applied in the map's iteration order.
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                mSpeechSynthesizer.setParam(e.getKey(), e.getValue());
            }
        }
    }

    public int stop() {
        return mSpeechSynthesizer.stop();
    }

    public void release() {
        // Playback is stopped before the engine is released.
        mSpeechSynthesizer.stop();
        mSpeechSynthesizer.release();
    }

    private int checkResult(int result, String method) {
        if (result != 0) {
            // The message names the failing method and its code.
            sendToUiThread("【error】" + method + " 失败，错误码：" + result);
        }
        return result;
    }

    protected void sendToUiThread(String message) {
        sendToUiThread(PRINT, message);
    }

    protected void sendToUiThread(int action, String message) {
        Log.i(TAG, message);
        // Without a handler, messages are only logged.
        if (mainHandler != null) {
            mainHandler.obtainMessage(action, message).sendToTarget();
        }
    }
}
