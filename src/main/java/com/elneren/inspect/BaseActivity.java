/*
 * Serves as the base Flutter host activity that wires up a method channel, NFC tag capture, Baidu
 * TTS and a periodic location-report timer, leaving app behaviour to abstract hooks. onCreate
 * registers plugins, builds mainHandler and calls startNfcScan. onResume then enables foreground
 * dispatch if that scan prepared a PendingIntent; tags come back through onNewIntent to
 * resolveIntent, and onPause turns dispatch off. initialTts builds the synthesizer one second
 * later on mainHandler, and UiMessageListener reports back through handle to initTtsResult.
 * startTimeTask has a Timer thread post to handler, so sendCurrentLatLng runs on the handler's
 * looper rather than the timer thread.
 */
package com.elneren.inspect;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.elneren.inspect.control.InitConfig;
import com.elneren.inspect.control.MySyntherizer;
import com.elneren.inspect.control.NonBlockSyntherizer;
import com.elneren.inspect.listener.UiMessageListener;
import com.elneren.inspect.utils.Auth;
import com.elneren.inspect.utils.IOfflineResourceConst;
import com.elneren.inspect.utils.LogUtil;
import com.elneren.inspect.utils.MainHandlerConstant;
import com.elneren.inspect.utils.NfcInfoUtil;
import com.elneren.inspect.utils.NumberUtil;
import com.elneren.inspect.utils.OfflineResource;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseActivity extends FlutterActivity {

    public static final String FACE_MODEL = "FACE_MODEL";
    public static final String FACE_USER_INFO = "FACE_USER_INFO";
    public static final int FACE_VERIFY_REQUEST_CODE = 10;
    public static final int FACE_REGISTER_REQUEST_CODE = 11;

    private static final String MAIN_CHANNEL_NAME = "com.elneren.inspect/main_channel"; // 方法调用
    public static final String MANAGE_NFC_CHANNEL = "com.elneren.inspect/manage_nfc_channel"; // nfc事件

    public MethodChannel methodChannel;

    public Gson gson;

    /**
     * Set only by startNfcScan when NFC is enabled; onResume uses its presence as the signal that
     * foreground dispatch may be turned on.
     */
    private PendingIntent mPendingIntent;
    private NdefMessage mNdefPushMessage;
    /**
     * Stays null on devices without NFC, and stopNfcScan(true) clears it, which keeps onResume
     * from enabling dispatch.
     */
    private NfcAdapter mAdapter;

    public static final int CLICK = 1;
    public static final int NFC = 2;
    public static final int QR_CODE = 3;
    public static final int GPS = 4;

    // Nfc 状态标识符
    public static final int NFC_NOT_SUPPORT = 1;
    public static final int NFC_CLOSE = 2;
    public static final int NFC_OPEN = 3;

    /**
     * Both are replaced on every startTimeTask call; a cancelled Timer cannot be scheduled again,
     * so a new one is created each time.
     */
    private Timer timer;
    private TimerTask task;

    // 定时通知 handler 上报当前位置
    public void startTimeTask() {
        // Cancels any earlier timer first, so repeated calls leave one schedule running instead of
        // stacking report timers.
        stopTimeTask();
        task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                // Hands the tick to handler so the subclass code in sendCurrentLatLng runs on the
                // handler's looper instead of the Timer thread.
                handler.sendMessage(message);
            }
        };
        timer = new Timer();
        // First tick after 5000 ms, then fixed-delay repeats every getLocationAutoReportTime() ms;
        // for 30000 that is about 5 s, 35 s, 65 s. A zero or negative period makes Timer throw
        // IllegalArgumentException.
        timer.schedule(task, 5000, getLocationAutoReportTime());
    }

    public void stopTimeTask() {
        if (task != null && timer != null) {
            // Timer.cancel also discards the scheduled task; the fields keep their references
            // until the next startTimeTask replaces them.
            timer.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failed auth check is caught and ignored, so startup continues.
        try {
            Auth.getInstance(this);
        } catch (Auth.AuthCheckException e) {
        }
        GeneratedPluginRegistrant.registerWith(this);
        Utils.init(getApplication());
        gson = new Gson();

        // The channel is bound to the FlutterView after plugin registration.
        methodChannel = new MethodChannel(getFlutterView(), MAIN_CHANNEL_NAME);

        // mainHandler exists only after onCreate, so initialTts and onDestroy depend on onCreate
        // having run; messages go to the overridable handle method.
        mainHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handle(msg);
            }
        };
        // The status code is not used here, but a device without NFC already gets the error dialog
        // at startup.
        startNfcScan();
    }

    protected String appId;

    protected String appKey;

    protected String secretKey;

    protected String sn;

    /**
     * Together with isOnlineSDK, decides whether getSynthesizeParams adds offline model file
     * paths.
     */
    protected TtsMode ttsMode = IOfflineResourceConst.DEFAULT_SDK_TTS_MODE;

    protected MySyntherizer synthesizer;

    // 是否在线sdk 非混合模式使用
    protected boolean isOnlineSDK = TtsMode.ONLINE.equals(IOfflineResourceConst.DEFAULT_SDK_TTS_MODE);

    protected Handler mainHandler;

    protected String offlineVoice = "F";

    // 延时1秒新建合成引擎的任务
    private Runnable ttsInitTask;

    /**
     * Must be called after onCreate, since it posts to mainHandler. The old engine is released at
     * once, and the sn recorded here is what getInitConfig later passes to InitConfig.
     */
    public void initialTts(String sn) {
        if (synthesizer != null) {
            synthesizer.release();
        }
        this.sn = sn;
        initTtsInfo();
        LogUtil.e("----tts param----");
        LogUtil.e(appId);
        LogUtil.e(sn);
        // Repeated calls within the delay cancel the earlier pending build, so only the last
        // call's engine is created.
        mainHandler.removeCallbacks(ttsInitTask); // 上一次尚未执行的初始化作废
        // After 1000 ms the engine is built on mainHandler's thread; until then synthesizer is
        // null or still the released one.
        mainHandler.postDelayed(ttsInitTask = new Runnable() {
            @Override
            public void run() {
                LoggerProxy.printable(true);

                InitConfig initConfig;
                // 设置回调监听
                SpeechSynthesizerListener listener;
                // The listener posts synthesis events to mainHandler, which routes them through
                // handle.
                listener = new UiMessageListener(mainHandler);
                initConfig = getInitConfig(listener);

                // 新建一个合成引擎
                synthesizer = new NonBlockSyntherizer(BaseActivity.this, initConfig, mainHandler);
            }
        }, 1000);

    }

    private void initTtsInfo() {

        // Each key is picked by whether the package name contains "zsy"; "com.elneren.inspect"
        // does not, so it gets the second value of each pair.
        appId = getPackageName().contains("zsy")? "YOUR_ZSY_APP_ID": "YOUR_APP_ID";
        appKey = getPackageName().contains("zsy")? "YOUR_ZSY_APP_KEY": "YOUR_APP_KEY";
        secretKey = getPackageName().contains("zsy")? "YOUR_ZSY_SECRET_KEY": "YOUR_SECRET_KEY";

    }

    /**
     * 合成参数的初始化。
     *
     * @return
     */
    protected Map<String, String> getSynthesizeParams() {
        // A fresh map is built on every call, so changing offlineVoice or ttsMode before
        // initialTts affects the next engine.
        Map<String, String> params = new HashMap<String, String>();
        // 设置发声人
        params.put(SpeechSynthesizer.PARAM_SPEAKER, "0");
        // 设置合成的音量
        params.put(SpeechSynthesizer.PARAM_VOLUME, "15");
        // 设置合成的语速
        params.put(SpeechSynthesizer.PARAM_SPEED, "5");
        // 设置合成的语调
        params.put(SpeechSynthesizer.PARAM_PITCH, "5");

        // In pure online mode no offline files are loaded at all.
        if (!isOnlineSDK) {
            // 离线资源文件
            OfflineResource offlineResource = createOfflineResource(offlineVoice);
            // 声学模型文件路径 (离线引擎使用)；资源加载失败时不设，由引擎初始化报错
            if (offlineResource != null) {
                params.put(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, offlineResource.getTextFilename());
                params.put(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, offlineResource.getModelFilename());
            }
        }
        return params;
    }

    protected InitConfig getInitConfig(SpeechSynthesizerListener listener) {
        Map<String, String> params = getSynthesizeParams();
        InitConfig initConfig;
        // A null sn, which initialTts passes through from its caller, selects the InitConfig
        // constructor without a serial number.
        if (sn == null) {
            initConfig = new InitConfig(appId, appKey, secretKey, ttsMode, params, listener);
        } else {
            initConfig = new InitConfig(appId, appKey, secretKey, sn, ttsMode, params, listener);
        }
        return initConfig;
    }

    /**
     * 获取到一个资源辅助类
     *
     * @param voiceData
     * @return
     */
    protected OfflineResource createOfflineResource(String voiceData) {
        OfflineResource offlineResource = null;
        // An IOException while loading the voice resources is printed and turned into a null
        // return, which getSynthesizeParams checks for.
        try {
            offlineResource = new OfflineResource(this, voiceData);
        } catch (IOException e) {
            e.printStackTrace();
            offlineResource = null;
        }
        return offlineResource;

    }

    /**
     * text must be non-null, because length() is called on it. Any utterance in progress is
     * stopped first so the new text replaces it.
     */
    public void ttsSpeak(String text) {
        if (synthesizer != null) {
            synthesizer.stop();
        }
        // Text over 60 characters is split at commas and queued as a batch; shorter text is spoken
        // in one call.
        if (text.length() > 60) {
            List<Pair<String, String>> texts = new ArrayList<>();
            int index = 0;
            // ASCII commas become full-width commas so a single split covers both kinds.
            String newText = text.replace(",","，");
            // String.split drops trailing empty pieces, so text ending in a comma adds no empty
            // utterance.
            String[] arrayText = newText.split("，");
            for (String textOne : arrayText) {
                // Each piece gets its comma back and an id "a" plus its index; a long "x,y，z"
                // yields ("x，","a0"), ("y，","a1"), ("z，","a2").
                Pair<String, String> pairOne = new Pair(textOne + "，", "a" + index);
                texts.add(pairOne);
                index++;
            }
            // Before the delayed build has run, synthesizer is null and the text is silently
            // skipped.
            if (synthesizer != null) {
                synthesizer.batchSpeak(texts);
            }
        } else {

            if (synthesizer != null) {
                synthesizer.speak(text);
            }
        }
    }

    public void ttsRelease() {

        if (synthesizer != null) {
            synthesizer.release();
        }
    }


    protected void handle(Message msg) {
        // Message codes come from MainHandlerConstant; any code not listed is ignored.
        switch (msg.what) {
            case MainHandlerConstant.PRINT:
                LogUtil.e((String) msg.obj);
                break;
            case MainHandlerConstant.SUCCESS:
                // Success is reported as the literal "success", while failures pass the listener's
                // message text.
                initTtsResult("success");
                break;
            case MainHandlerConstant.FAILED:
                initTtsResult((String) msg.obj);
                break;
        }
    }

    abstract boolean isInspectRunning();

    abstract void initTtsResult(String msg);

    abstract void speechFinish();

    /**
     * The ID is delivered through getIMeiSuccess instead of a return value.
     */
    public void getMeid() {
        String deviceID = "";
        try {
            TelephonyManager mTm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Below API 21 getDeviceId is used; newer releases look up getImei by reflection.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                deviceID = mTm.getDeviceId();
            } else {
                Method m = mTm.getClass().getMethod("getImei");
                deviceID = (String) m.invoke(mTm);
            }

        } catch (SecurityException e) {
            // A SecurityException, thrown when the phone-state permission is missing, leaves
            // deviceID empty; any other exception, such as a missing getImei method, also leaves
            // it empty.
            e.printStackTrace();
            deviceID = "";
        } catch (Exception e) {
        }
        // A null or empty ID is replaced by NumberUtil.getRandomIMei before the callback runs.
        if (StringUtils.isEmpty(deviceID)) {
            deviceID = NumberUtil.getRandomIMei();
        }
        getIMeiSuccess(deviceID);
    }

    abstract void getIMeiSuccess(String deviceID);

    /**
     * Returns NFC_NOT_SUPPORT, NFC_CLOSE or NFC_OPEN. It is called from onCreate and again from
     * onActivityResult once the user has enabled NFC.
     */
    public int startNfcScan() {
        mAdapter = NfcAdapter.getDefaultAdapter(this);

        if (mAdapter == null) {
            // Goes through showMessageDialog, which the subclass implements via showErrorMsg.
            showMessageDialog("該設備不支持NFC");
            return NFC_NOT_SUPPORT;
        } else if (!mAdapter.isEnabled()) {
            // No PendingIntent is built, so onResume will not enable dispatch;
            // showNfcSettingsDialog lets the user switch NFC on.
            return NFC_CLOSE;
        } else {
            // The intent targets this concrete activity with SINGLE_TOP, so discovered tags reach
            // the running instance through onNewIntent.
            Intent nfcIntent = new Intent(this, getClass());
            nfcIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mPendingIntent = PendingIntent.getActivity(this, 0, nfcIntent, 0);

            mNdefPushMessage = new NdefMessage(new NdefRecord[]{NfcInfoUtil.newTextRecord()});

            return NFC_OPEN;
        }
    }

    abstract void resolveIntent(Intent paramIntent);

    /**
     * cancel=true also forgets the adapter, so later onResume calls do not re-enable dispatch;
     * onPause passes false so the next resume restores it.
     */
    public void stopNfcScan(boolean cancel) {

        try {
            if (mAdapter != null) {
                // The adapter throws IllegalStateException when this runs outside the resumed
                // state; it is caught and printed below.
                mAdapter.disableForegroundDispatch(this);
                mAdapter.disableForegroundNdefPush(this);
            }

            if (cancel) {
                mAdapter = null;
            }
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        }
    }

    public void showNfcSettingsDialog() {
        new MaterialDialog.Builder(this).content("NFC 未启用").positiveText("去启用").negativeText("取消")
                .positiveColor(getResources().getColor(R.color.colorPrimary))
                .negativeColor(getResources().getColor(R.color.colorPrimary)).contentColor(Color.BLACK)
                .backgroundColor(Color.WHITE)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent setNfc = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                        // Request code 1 is what onActivityResult matches to re-check NFC after
                        // the settings screen.
                        startActivityForResult(setNfc, 1);
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Declining the prompt reports NFC as off to the subclass.
                nfcOpenStatus(false);
            }
        }).show();
    }

    abstract void nfcOpenStatus(boolean isOpen);

    @Override
    protected void onResume() {
        super.onResume();
        // Dispatch is enabled only if the last startNfcScan found an enabled adapter.
        if (mAdapter != null && mPendingIntent != null) {

            // Null filters and tech lists act as a wildcard, so every discovered tag is delivered
            // to this activity.
            mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
            mAdapter.enableForegroundNdefPush(BaseActivity.this, mNdefPushMessage);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        resolveIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch must be dropped while paused; the adapter is kept for the next
        // onResume.
        stopNfcScan(false);
    }

    protected void showLongToast(String msg) {
        // The application context keeps the toast independent of this activity's lifetime.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    abstract boolean nfcEnable();

    public void showMessageDialog(String msg) {
        showErrorMsg(msg);
    }

    abstract void showErrorMsg(String msg);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the NFC settings screen is handled here. It assumes mAdapter is non-null, which
        // holds when startNfcScan found an adapter. This callback runs before onResume, so a
        // PendingIntent built here is used by the resume that follows.
        if (requestCode == 1) {
            if (mAdapter.isEnabled()) {
                startNfcScan();
            }

            // The subclass learns whether NFC ended up enabled whether or not the scan restarted.
            nfcOpenStatus(mAdapter.isEnabled());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer, forgets the NFC adapter, drops a still-pending engine build so no
        // synthesizer is created after destroy, then releases the current one.
        stopTimeTask();
        stopNfcScan(true);
        mainHandler.removeCallbacks(ttsInitTask);
        if (synthesizer != null) {
            synthesizer.release();
        }
    }

    /**
     * Receives what=1 ticks from the report timer; created with a field initializer, so it uses
     * the looper of the thread that constructed the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                sendCurrentLatLng();
            }
        }
    };

    abstract void sendCurrentLatLng();

    abstract int getAutoPositionInterval();

    abstract boolean autoPositionEnable();

    abstract boolean locationAutoReport();

    /**
     * Used as the report timer period in milliseconds and must be positive.
     */
    abstract int getLocationAutoReportTime();

    abstract boolean isManageModel();

    abstract boolean gpsTestModel();

    abstract int getAutoPositionRange();

}
