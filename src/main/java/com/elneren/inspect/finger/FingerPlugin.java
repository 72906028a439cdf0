/*
 * Bridges a Flutter method channel to a serial-port fingerprint module and to an RFID port check.
 * onMethodCall stores the pending Result and dispatches by method name, and each operation calls
 * the shared FingerprintManager with a callback. Every callback packs a FingerEntity into a
 * Message for myHandler, which either pushes enrollment progress to Dart through
 * channel.invokeMethod or answers the stored Result with the entity as JSON. Query and enrollment
 * run inside FlagRunnable instances whose flag is cleared to stop them, and after enrollment
 * completes, readFinger fetches the new template with up to three attempts. dispose clears both
 * runnables and drops the manager, so the next call fetches it again.
 */
package com.elneren.inspect.finger;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.elneren.inspect.entity.FingerEntity;
import com.elneren.inspect.utils.LogUtil;
import com.valdeto.serialportlib.fingerprint.CommandFactory;
import com.valdeto.serialportlib.fingerprint.FingerprintManager;
import com.valdeto.serialportlib.fingerprint.ITask;
import com.valdeto.serialportlib.fingerprint.callback.IClearAllFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IClearSpecifiedFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IEnrollCallback;
import com.valdeto.serialportlib.fingerprint.callback.IQueryFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IReadSpecifiedNumTemplateCallback;
import com.valdeto.serialportlib.fingerprint.callback.ISendTemplateCallback;
import com.valdeto.serialportlib.fingerprint.task.BaseTask;
import com.valdeto.serialportlib.rfid.RfidManager;
import com.valdeto.serialportlib.utils.DataUtils;
import com.valdeto.serialportlib.utils.LogTool;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class FingerPlugin implements MethodChannel.MethodCallHandler, FingerMethod {

    private static final String QUERY_FINGER = "QUERY_FINGER";
    private static final String DELETE_FINGER = "DELETE_FINGER";
    private static final String CLEAR_ALL_FINGER = "CLEAR_ALL_FINGER";
    private static final String REGISTER_FINGER = "REGISTER_FINGER";
    private static final String INSERT_FINGER = "INSERT_FINGER";
    private static final String IS_JT30 = "IS_JT30";
    private static final String DISPOSE = "DISPOSE";
    /**
     * Static and set by registerWith; myHandler pushes enrollment events through it, so
     * registerWith must have run before any enrollment callback fires.
     */
    private static MethodChannel channel;
    private Context mContext;
    /**
     * Filled lazily by initManager and set back to null by dispose; markQueryExit and
     * markRegisterExit check it for null so they do nothing after dispose.
     */
    FingerprintManager fingerManager;
    /**
     * Result of the most recent onMethodCall, overwritten on every call, so any message that is
     * not an enrollment push answers whichever call arrived last.
     */
    private MethodChannel.Result result;

    /**
     * Kept in fields so that markQueryExit and markRegisterExit can drop them, and so that the
     * close methods can clear the flag of the running query or enrollment.
     */
    IQueryFingerprintCallback mIQueryFingerprintCallback;
    FlagRunnable queryFingerRunnable;
    FlagRunnable registerFingerRunnable;
    IEnrollCallback mIEnrollCallback;

    /**
     * The Handler(Callback) constructor binds to the Looper of the thread that creates the plugin,
     * so callbacks from serial-port threads are moved onto that thread before they touch the
     * channel or the Result.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int code = msg.what;
            FingerEntity fingerEntity = (FingerEntity) msg.obj;
            switch (code) {
                //录入流程中的状态通过 channel 主动推送
                case Constant.LEAVE_FINGER:   //请抬起手指
                case Constant.FINGER_REGISTER_SUCCESS:  //录入指纹成功
                case Constant.FINGER_FIRST_TAP:  //请按第一次手指
                case Constant.FINGER_SECOND_TAP:  //请按第二次手指
                case Constant.FINGER_THIRD_TAP:  //请按第三次手指
                case Constant.FINGER_REGISTER_ERROR:  //录入出错
                case Constant.FINGER_REGISTER_ERROR_ALREADY_EXITS:  //已有该指纹
                    channel.invokeMethod(REGISTER_FINGER, new Gson().toJson(fingerEntity));
                    break;
                default:
                    // A second reply on an already answered Result raises IllegalStateException,
                    // which is swallowed here, so only the first non-push message per call reaches
                    // Dart.
                    try {
                        result.success(new Gson().toJson(fingerEntity));
                    } catch (IllegalStateException e) {
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * Private; instances are created only by registerWith, which installs one instance as the
     * channel's handler.
     */
    private FingerPlugin(Context context) {
        mContext = context;
    }

    /**
     * Each call builds a new channel on the registrar's messenger and replaces the static field,
     * binding the new plugin to the registrar's context.
     */
    public static void registerWith(PluginRegistry registry) {
        final PluginRegistry.Registrar registrar = registry.registrarFor(FingerPlugin.class.getCanonicalName());
        channel = new MethodChannel(registrar.messenger(), "com.elneren.inspect.finger/channel");
        channel.setMethodCallHandler(new FingerPlugin(registrar.context()));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Stored before dispatch because most operations reply later, from the handler, rather
        // than inside this method.
        this.result = result;
        LogUtil.e("FingerPlugin onMethodCall " + call.method);
        switch (call.method) {
            case IS_JT30:
                isJT30();
                break;
            case QUERY_FINGER:
                queryFinger();
                break;
            case DELETE_FINGER:
                // The argument must be an Integer fingerprint number.
                deleteFinger((Integer) call.arguments);
                break;
            case CLEAR_ALL_FINGER:
                clearAllFinger();
                break;
            case REGISTER_FINGER:
                registerFinger();
                break;
            case INSERT_FINGER:
                // The argument is a JSON string of a FingerEntity; only its fingerprint number and
                // its hex template text fpCode are used.
                String arguments = (String) call.arguments;
                FingerEntity fingerEntity = new Gson().fromJson(arguments, FingerEntity.class);
                insertFinger(fingerEntity.getFingerPrintNum(), fingerEntity.getFpCode());
                break;
            case DISPOSE:
                // DISPOSE is the only case that replies inline, with null.
                dispose();
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Every operation calls this first, so after dispose has nulled the field the singleton is
     * fetched again.
     */
    private void initManager() {
        if (fingerManager == null) {
            fingerManager = FingerprintManager.getSingleton();
        }
    }

    /**
     * Reports JT-30 hardware by whether the RFID serial port opens without an exception, replying
     * true or false directly instead of through the handler.
     */
    @Override
    public void isJT30() {
        try {
            RfidManager.getSingleton().initRfidSerialPort(); //初始化JT-30串口操作
            result.success(true);
        } catch (Exception e) {
            e.printStackTrace();
            result.success(false);
        }
    }

    /**
     * Cancels any previous query, then runs a new FlagRunnable. executeTaskWithSubThread moves it
     * to the pool only when called on the main thread and otherwise runs it inline. Inside, after
     * queryFingerprint returns a still-open task and the query is still wanted, queryFinger is
     * called again; because that call comes off the main thread it runs inline, so querying
     * repeats on the same thread until a callback stops the task or the flag is cleared.
     */
    @Override
    public void queryFinger() {
        initManager();
        closeQueryFlagRunnable();
        ThreadTool.executeTaskWithSubThread(queryFingerRunnable = new FlagRunnable(true) {
            @Override
            public void run() {

                mIQueryFingerprintCallback = new IQueryFingerprintCallback() {
                    //查询指纹回调
                    @Override
                    public void onLeaveFingerTip() {
                    }

                    @Override
                    public void onSucceed(int fingerPrintNum) {
                        //指纹查询成功
                        FingerEntity fingerEntity = new FingerEntity(Constant.FINGER_FOUND_SUCCESS, "成功查询到指纹", fingerPrintNum);
                        Message msg = myHandler.obtainMessage();
                        msg.what = Constant.FINGER_FOUND_SUCCESS;
                        msg.obj = fingerEntity;
                        myHandler.sendMessage(msg);
                        markQueryExit(3);//成功，直接退出
                    }

                    @Override
                    public void onException(int errorCode) {
                        FingerEntity fingerEntity = new FingerEntity();
                        Message msg = myHandler.obtainMessage();
                        switch (errorCode) {
                            case Constant.FINGER_QUERY_FAILED:
                                fingerEntity.setCode(Constant.FIND_NOT_FOUND);
                                fingerEntity.setMessage("查无匹配指纹，请调整识别角度");
                                msg.what = Constant.FIND_NOT_FOUND;
                                msg.obj = fingerEntity;
                                myHandler.sendMessage(msg);
                                break;
                            case Constant.FINGER_QUERY_EMPTY:
                                fingerEntity.setCode(Constant.FINGER_IS_EMPTY);
                                fingerEntity.setMessage("本地不存在指纹");
                                msg.what = Constant.FINGER_IS_EMPTY;
                                msg.obj = fingerEntity;
                                myHandler.sendMessage(msg);
                                break;
                        }
                        markQueryExit(3);//失败，直接退出
                    }

                };

                ITask task = fingerManager.queryFingerprint(mContext, mIQueryFingerprintCallback);
                if (task != null && !task.isClose()) { //任务未关闭且查询未被取消时，继续下一次查询
                    // Reads the field rather than this runnable, so once closeQueryFlagRunnable or
                    // dispose has nulled it the loop ends.
                    if (queryFingerRunnable != null && queryFingerRunnable.isFlag()) {
                        queryFinger();
                    }
                }
            }
        });
    }

    @Override
    public void deleteFinger(int fingerPrintNum) {
        initManager();
        fingerManager.clearSpecifiedNumFingerprint(mContext, fingerPrintNum, new IClearSpecifiedFingerprintCallback() {
            @Override
            public void onClearSpecifiedNumFingerprintSucceed(int fingerPrintNum) {
                FingerEntity fingerEntity = new FingerEntity(Constant.FINGER_DELETE_SUCCESS, "删除指纹成功");
                Message msg = myHandler.obtainMessage();
                msg.what = Constant.FINGER_DELETE_SUCCESS;
                msg.obj = fingerEntity;
                myHandler.sendMessage(msg);
            }

            @Override
            public void onException(BaseTask baseTask,byte state) {
                FingerEntity fingerEntity = new FingerEntity(Constant.FINGER_DELETE_FAILED, "删除指纹失败");

                Message msg = myHandler.obtainMessage();
                msg.what = Constant.FINGER_DELETE_FAILED;
                msg.obj = fingerEntity;
                myHandler.sendMessage(msg);
            }

            @Override
            public void onReceivedFingerprintNum(int fingerPrintNum) {
            }

        }, 3);
    }

    @Override
    public void clearAllFinger() {
        initManager();
        fingerManager.clearAllFingerprint(mContext, new IClearAllFingerprintCallback() {
            @Override
            public void onClearAllFingerprintSucceed(int fingerPrintNum) {
                FingerEntity fingerEntity = new FingerEntity(Constant.FINGER_DELETE_SUCCESS, "清理全部指纹成功");
                Message msg = myHandler.obtainMessage();
                msg.what = Constant.FINGER_DELETE_SUCCESS;
                msg.obj = fingerEntity;
                myHandler.sendMessage(msg);
            }

            @Override
            public void onException(BaseTask baseTask, byte state) {
                FingerEntity fingerEntity = new FingerEntity(Constant.FINGER_DELETE_FAILED, "清理全部指纹失败");
                Message msg = myHandler.obtainMessage();
                msg.what = Constant.FINGER_DELETE_FAILED;
                msg.obj = fingerEntity;
                myHandler.sendMessage(msg);
            }

            @Override
            public void onReceivedFingerprintNum(int fingerPrintNum) {
            }
        }, 3);

    }

    @Override
    public void registerFinger() {
        initManager();
        closeRegisterFlagRunnable();
        ThreadTool.executeTaskWithSubThread(registerFingerRunnable = new FlagRunnable(true) {
            @Override
            public void run() {
                mIEnrollCallback = new IEnrollCallback() {
                    // Set when the third press is requested; from then on onCueOffFinger pushes
                    // nothing, so the lift prompt appears only between the first and third
                    // presses.
                    boolean three = false;

                    @Override
                    public void onReceivedFingerprintNum(int fingerPrintNum) {
                        LogTool.d("registerOperatorFingerprint|onReceivedFingerprintNum" + fingerPrintNum);
                    }

                    @Override
                    public void onEnrollFingerComplete(int fingerPrintNumber) {
                        LogTool.d("registerOperatorFingerprint|onEnrollFingerComplete");
                        readFinger(fingerPrintNumber, 3);
                    }

                    @Override
                    public void onException(BaseTask baseTask,byte status) {
                        // Starts as FINGER_REGISTER_ERROR and switches to the already-exists code
                        // for a duplicate finger. Only that case and the template-input failure
                        // stop the task; the other statuses are reported and enrollment is left
                        // running. An unlisted status is sent with an empty message, and any
                        // exception while building the message is swallowed.
                        try {
                            FingerEntity fingerEntity = new FingerEntity();
                            Message msg = myHandler.obtainMessage();
                            msg.what = Constant.FINGER_REGISTER_ERROR;
                            fingerEntity.setCode(Constant.FINGER_REGISTER_ERROR);
                            String message = "";
                            switch (status) {
                                case CommandFactory.EXCEPTION_FINGERPRINT_HAS_BEEN_REGISTERED:
                                    message = "已有该指纹";
                                    msg.what = Constant.FINGER_REGISTER_ERROR_ALREADY_EXITS;
                                    fingerEntity.setCode(Constant.FINGER_REGISTER_ERROR_ALREADY_EXITS);
                                    markRegisterExit(1);     //采集失败，退出
                                    break;
                                case CommandFactory.EXCEPTION_SPECIFIED_FINGERPRINT_NUMBER_IS_INVALID:
                                    message = "指纹编号无效";
                                    break;
                                case CommandFactory.EXCEPTION_INSTRUCTION_CANCELLED:
                                    message = "指令已被取消";
                                    break;
                                case CommandFactory.EXCEPTION_INSTRUCTION_TIME_OUT:
                                    message = "指令超时";
                                    break;
                                case CommandFactory.EXCEPTION_FINGERPRINT_IMAGE_QUALITY_IS_NOT_GOOD:
                                    message = "指纹图像不清";
                                    break;
                                case CommandFactory.EXCEPTION_INPUT_FINGERPRINT_TEMPLATE_FAILED:
                                    message = "录入指纹失败";
                                    markRegisterExit(1);     //采集失败，退出
                                    break;
                                case CommandFactory.EXCEPTION_INTERNAL_SOFTWARE_ERROR:
                                    message = "软件内部错误";
                                    break;
                                case CommandFactory.EXCEPTION_SPECIFIED_NUMBER_HAS_TEMPLATE:
                                    message = "指定编号指纹无效";
                                    break;
                                default:
                                    break;
                            }
                            fingerEntity.setMessage(message);
                            msg.obj = fingerEntity;
                            myHandler.sendMessage(msg);
                        } catch (Exception e) {
                        }
                    }

                    //录入指纹过程的指令回调
                    @Override
                    public void onWaitFirstTimePressFinger() {
                        FingerEntity fingerEntity = new FingerEntity(Constant.FINGER_FIRST_TAP, "请按第一次手指");
                        Message msg = myHandler.obtainMessage();
                        msg.what = Constant.FINGER_FIRST_TAP;
                        msg.obj = fingerEntity;
                        myHandler.sendMessage(msg);

                    }

                    @Override
                    public void onWaitSecondTimePressFinger() {
                        FingerEntity fingerEntity = new FingerEntity(Constant.FINGER_SECOND_TAP, "请按第二次手指");
                        Message msg = myHandler.obtainMessage();
                        msg.what = Constant.FINGER_SECOND_TAP;
                        msg.obj = fingerEntity;
                        myHandler.sendMessage(msg);
                    }

                    @Override
                    public void onWaitThirdTimePressFinger() {
                        three = true;
                        FingerEntity fingerEntity = new FingerEntity(Constant.FINGER_THIRD_TAP, "请按第三次手指");
                        Message msg = myHandler.obtainMessage();
                        msg.what = Constant.FINGER_THIRD_TAP;
                        msg.obj = fingerEntity;
                        myHandler.sendMessage(msg);
                    }

                    @Override
                    public void onCueOffFinger() {
                        LogTool.d("three:" + three + "," + myHandler);
                        if (!three) {
                            FingerEntity fingerEntity = new FingerEntity(Constant.LEAVE_FINGER, "请抬起手指");
                            Message msg = myHandler.obtainMessage();
                            msg.what = Constant.LEAVE_FINGER;
                            msg.obj = fingerEntity;
                            myHandler.sendMessage(msg);
                        }
                    }

                };
                LogTool.d("registerOperatorFingerprint");
                ITask task = fingerManager.registerOperatorFingerprint(mContext, mIEnrollCallback);
                LogTool.d("");
                // Once the library returns an open task, the runnable is closed, so registerFinger
                // starts no further enrollment on its own.
                if (task != null && !task.isClose()) {
                    closeRegisterFlagRunnable();
                }
            }
        });

    }

    @Override
    public void insertFinger(int fingerPrintNum, String fpCode) {
        initManager();
        byte[] bytes = DataUtils.hexStringToBytes(fpCode);
        fingerManager.writeSpecifiedNumTemplate(mContext, fingerPrintNum, bytes, new ISendTemplateCallback() {
            @Override
            public void onWriteTemplateSucceed(int fingerPrintNum) {
                LogUtil.e("onWriteTemplateSucceed");
                FingerEntity fingerEntity = new FingerEntity(Constant.FINGER_INSERT_SUCCESS, "写入指纹成功", fingerPrintNum);
                Message msg = myHandler.obtainMessage();
                msg.what = Constant.FINGER_INSERT_SUCCESS;
                msg.obj = fingerEntity;
                myHandler.sendMessage(msg);
            }

            @Override
            public void onException(BaseTask baseTask,byte status) {
                LogUtil.e("onWriteTemplateSucceed");
                FingerEntity fingerEntity = new FingerEntity(Constant.FINGER_INSERT_FAILED, "写入指纹失败");
                Message msg = myHandler.obtainMessage();
                msg.what = Constant.FINGER_INSERT_FAILED;
                msg.obj = fingerEntity;
                myHandler.sendMessage(msg);
            }

            @Override
            public void onReceivedFingerprintNum(int fingerPrintNum) {
                LogUtil.e("onWriteTemplateSucceed");
            }
        });
    }

    /**
     * Acts only for type 3, which every query callback passes: it drops the query callback and
     * stops the manager's current task.
     */
    public void markQueryExit(int type) {
        //仅类型3时释放查询回调并停止当前任务（已 dispose 时没有任务可停）
        if (type == 3 && fingerManager != null) {
            mIQueryFingerprintCallback = null;
            fingerManager.stopTask();
        }
    }

    /**
     * Same as markQueryExit but keyed on type 1, which the enrollment and template-read paths
     * pass.
     */
    public void markRegisterExit(int type) {
        if (type == 1 && fingerManager != null) {
            mIEnrollCallback = null;
            fingerManager.stopTask();
        }
    }


    /**
     * Clearing the flag makes the check inside the query runnable fail, so a repeating query stops
     * after its current round; nulling the field lets a new query start cleanly.
     */
    private void closeQueryFlagRunnable() {
        if (queryFingerRunnable != null) {
            queryFingerRunnable.setFlag(false);
            queryFingerRunnable = null;
        }
    }

    void closeRegisterFlagRunnable() {
        if (registerFingerRunnable != null) {
            registerFingerRunnable.setFlag(false);
            registerFingerRunnable = null;
        }
    }


    /**
     * Tries to read the template for fingerPrintNumber, counting attempts down in repeat. A
     * nonzero return or an exception from the library retries with repeat minus one. For example,
     * readFinger(n, 3) failing three times reaches readFinger(n, 0), which sends FINGER_ERROR on
     * the stored Result, stops enrollment and returns -1. A return of 0 ends the retries, and the
     * template then arrives through onReceiveTemplateDataSucceed.
     */
    private int readFinger(int fingerPrintNumber, int repeat) {
        if (repeat == 0) {
            FingerEntity fingerEntity = new FingerEntity(Constant.FINGER_ERROR, "录入指纹失败");
            Message msgEntity = myHandler.obtainMessage();
            msgEntity.what = Constant.FINGER_ERROR;
            msgEntity.obj = fingerEntity;
            myHandler.sendMessage(msgEntity);
            markRegisterExit(1);
            return -1;
        }
        try {
            int readSpecifiedNumTemplate = fingerManager.readSpecifiedNumTemplate(mContext, fingerPrintNumber, new IReadSpecifiedNumTemplateCallback() {

                @Override
                public void onReceiveTemplateDataSucceed(byte[] templateData) {
                    LogTool.d("registerOperatorFingerprint|onReceiveTemplateDataSucceed");
                    // The template bytes become hex text sent as fpCode with the slot number; this
                    // is the form insertFinger later accepts back.
                    String code = DataUtils.byte2hex(templateData).toString();
                    FingerEntity fingerEntity = new FingerEntity(Constant.FINGER_REGISTER_SUCCESS, "录入指纹成功", code, fingerPrintNumber);
                    Message msg = myHandler.obtainMessage();
                    msg.what = Constant.FINGER_REGISTER_SUCCESS;
                    msg.obj = fingerEntity;
                    myHandler.sendMessage(msg);
                    markRegisterExit(1);//成功，直接退出
                }

                @Override
                public void onPrepareReceiveTemplateData(int fingerPrintNum) {
                    LogTool.d("registerOperatorFingerprint|onPrepareReceiveTemplateData" + fingerPrintNum);
                }

                @Override
                public void onReceivedFingerprintNum(int fingerPrintNum) {
                    LogTool.d("registerOperatorFingerprint|onReceivedFingerprintNum" + fingerPrintNum);
                }

                @Override
                public void onException(BaseTask baseTask, byte state) {
                    LogTool.d("registerOperatorFingerprint|onException" + state);
                    // On the last attempt (repeat is 1) the failing library task is marked
                    // stopped.
                    if (repeat - 1 == 0) {
                        if (baseTask != null) {
                            baseTask.setStop(true);
                        }
                    }
                    ThreadTool.executeTaskWithMainThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            });
            if (readSpecifiedNumTemplate != 0) {
                LogTool.d("出错了，重新读取指纹" + readSpecifiedNumTemplate);
                return readFinger(fingerPrintNumber, repeat - 1);
            } else {
                return readSpecifiedNumTemplate;
            }
        } catch (Exception e) {
            return readFinger(fingerPrintNumber, repeat - 1);
        }
    }


    /**
     * Clears both flags so a repeating query stops after its current round, then drops the
     * manager. It does not call stopTask, so a library task already running is not interrupted
     * here.
     */
    void dispose() {
        closeQueryFlagRunnable();
        closeRegisterFlagRunnable();
        fingerManager = null;
    }
}
