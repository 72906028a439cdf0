/*
 * Holds the engine setup values that MySyntherizer.init reads through getters. Nothing here
 * changes them after construction, and sn stays null unless the seven-argument constructor is
 * used.
 */
package com.elneren.inspect.control;

import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;

import java.util.Map;

/**
 * 合成引擎的初始化参数：appId、appKey、secretKey、序列号 sn（可无）、合成模式、合成参数和回调监听。
 */
public class InitConfig {

    private String appId;

    private String appKey;

    private String secretKey;

    /**
     * Optional; init only applies it as the auth serial parameter when it is non-null.
     */
    private String sn;

    private TtsMode ttsMode;

    /**
     * Stored as given, not copied; setParams applies each entry as an engine parameter before
     * initTts.
     */
    private Map<String, String> params;

    /**
     * Receives engine errors, which init's wrapper forwards after recording them.
     */
    private SpeechSynthesizerListener listener;

    public InitConfig(String appId, String appKey, String secretKey, TtsMode ttsMode,
                      Map<String, String> params, SpeechSynthesizerListener listener) {
        this.appId = appId;
        this.appKey = appKey;
        this.secretKey = secretKey;
        this.ttsMode = ttsMode;
        this.params = params;
        this.listener = listener;
    }

    public InitConfig(String appId, String appKey, String secretKey, String sn, TtsMode ttsMode,
                      Map<String, String> params, SpeechSynthesizerListener listener) {
        // Shares the six-argument setup, then adds the serial number.
        this(appId, appKey, secretKey, ttsMode, params, listener);
        this.sn = sn;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getSn() {
        return sn;
    }

    public TtsMode getTtsMode() {
        return ttsMode;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public SpeechSynthesizerListener getListener() {
        return listener;
    }
}
