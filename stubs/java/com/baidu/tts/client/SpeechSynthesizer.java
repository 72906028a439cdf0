// Stand-in for the Baidu TTS SDK's engine (com.baidu.tts.client.SpeechSynthesizer, not served here), with
// only what the app calls. The real engine is a licensed cloud service that checks the app id, api key,
// secret key and sn with Baidu; no licence service is reachable here and no key is made, so this one
// refuses every licence: initTts fails with an authorisation error code, tells the listener (onError),
// and the engine stays uninitialised, so speak and batchSpeak return an error and never start speech.
// There is no setting or flag around it. The error codes are this stand-in's own.
package com.baidu.tts.client;

import android.content.Context;
import android.util.Log;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechSynthesizer {

    public static final String PARAM_SPEAKER = "spk";
    public static final String PARAM_VOLUME = "vol";
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_PITCH = "pit";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";
    public static final String PARAM_AUTH_SN = "auth_sn";

    private static final String TAG = "SpeechSynthesizer";
    private static final int ERROR_AUTH_FAILURE = -1;
    private static final int ERROR_NOT_INITIALISED = -300;

    private static SpeechSynthesizer instance;

    private Context context;
    private SpeechSynthesizerListener listener;
    private String appId;
    private String apiKey;
    private String secretKey;
    private final Map<String, String> params = new HashMap<>();

    private SpeechSynthesizer() {
    }

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    public synchronized void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public synchronized int setAppId(String appId) {
        this.appId = appId;
        return 0;
    }

    public synchronized int setApiKey(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        return 0;
    }

    public synchronized int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    /** The licence check: refused for every app id / api key / secret key / sn. */
    public synchronized int initTts(TtsMode mode) {
        String description = mode.name().toLowerCase() + " engine auth failure: app id " + appId
                + (params.containsKey(PARAM_AUTH_SN) ? ", sn " + params.get(PARAM_AUTH_SN) : "")
                + " not authorised (no licence service)";
        if (LoggerProxy.isPrintable()) {
            Log.e(TAG, "(" + ERROR_AUTH_FAILURE + ")" + description);
        }
        if (listener != null) {
            listener.onError(null, new SpeechError(ERROR_AUTH_FAILURE, description));
        }
        return ERROR_AUTH_FAILURE;
    }

    // initTts never succeeds here, so the engine is never initialised and never speaks
    public synchronized int speak(String text) {
        return ERROR_NOT_INITIALISED;
    }

    public synchronized int batchSpeak(List<SpeechSynthesizeBag> bags) {
        return ERROR_NOT_INITIALISED;
    }

    public synchronized int stop() {
        return 0;
    }

    public synchronized int release() {
        context = null;
        listener = null;
        appId = null;
        apiKey = null;
        secretKey = null;
        params.clear();
        return 0;
    }
}
