/*
 * Drives a fingerprint module on a serial port and offers enroll, identify, delete, status,
 * template and safety-level operations. Opening writes an enable value to a device node, waits 500
 * ms and opens the port. It then starts two pool jobs: a reader that copies incoming bytes into a
 * queue, and a watchdog that closes everything after five idle minutes. Each operation calls
 * checkSerialPort, which opens the port or pushes the watchdog deadline back, installs a new task
 * on the reader, sends the command bytes and passes the reader's current queue to the task's
 * getReturnValue. Closing stops the reader, closes the streams and port, and writes the disable
 * value to the node.
 */
package com.valdeto.serialportlib.fingerprint;

import android.content.Context;

import android_serialport_api.SerialPort;

import com.valdeto.serialportlib.Constants;
import com.valdeto.serialportlib.fingerprint.callback.ICheckAdministratorFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IClearAllFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IClearSpecifiedFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IEnrollCallback;
import com.valdeto.serialportlib.fingerprint.callback.IGetAllFfingerprintStatusCallback;
import com.valdeto.serialportlib.fingerprint.callback.IGetEnrollCountCallback;
import com.valdeto.serialportlib.fingerprint.callback.IIdentifyCallback;
import com.valdeto.serialportlib.fingerprint.callback.IQueryFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IReadSpecifiedNumTemplateCallback;
import com.valdeto.serialportlib.fingerprint.callback.IReceicedEmptyIdCallback;
import com.valdeto.serialportlib.fingerprint.callback.IRegisterAdministratorFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.ISendTemplateCallback;
import com.valdeto.serialportlib.fingerprint.task.BaseTask;
import com.valdeto.serialportlib.fingerprint.task.ClearAllFingerprintTask;
import com.valdeto.serialportlib.fingerprint.task.ClearSpecifiedNumFingerprintTask;
import com.valdeto.serialportlib.fingerprint.task.EnrollFingerprintTask;
import com.valdeto.serialportlib.fingerprint.task.GetEmptyIdTask;
import com.valdeto.serialportlib.fingerprint.task.GetEnrollCountTask;
import com.valdeto.serialportlib.fingerprint.task.GetFingerprintStatusTask;
import com.valdeto.serialportlib.fingerprint.task.IdentifyTask;
import com.valdeto.serialportlib.fingerprint.task.ReadSpecifiedNumTemplateTask;
import com.valdeto.serialportlib.fingerprint.task.SendTemplateTask;
import com.valdeto.serialportlib.fingerprint.task.SetOrGetParameterTask;
import com.valdeto.serialportlib.fingerprint.task.WriteTemplateTask;
import com.valdeto.serialportlib.utils.LogTool;
import com.valdeto.serialportlib.utils.LogUtils;
import com.valdeto.serialportlib.utils.ThreadPoolManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.io.IOUtils;

/**
 * Whole operations are not serialized: if two run at once, the second call's setTask stops the
 * first task and swaps the queue under it. Only port opening, writes and closing share a lock, and
 * that lock is the class object, so every instance shares it.
 */
public class Fingerprint22Manager implements IFingerprintManager {
    private static final String TAG = "FingerprintManager";
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private SerialPort mSerialPort;
    private volatile boolean isOpen;

    /**
     * Negative result codes. Of these, only the -8 code (passed to onFail) and the -11 code
     * (returned by setSaftyLevel) are referenced by name in this class; elsewhere -1 is returned
     * as a literal.
     */
    public static final int OPEN_FINGERPRINT_MODULE_FAIL = -1;
    public static final int GET_RETURN_VALUE_TIME_OUT = -2;
    public static final int GET_RETURN_VALUE_INTERRUPTEDEXCEPTION = -3;
    public static final int GET_RETURN_VALUE_EXECUTIONEXCEPTION = -4;
    public static final int RECEIVE_DATA_IOEXCEPTION = -5;
    public static final int RECEIVED_EXCEPTION_CODE = -6;
    public static final int ADMINISTRATOR_FULL = -7;
    public static final int CHECK_ADMINISTRATOR_ERROR_CODE_SPECIFIED_FINGERPRINT_IS_NOT_ADMINISTRATOR_FINGERPRINT = -8;
    public static final int ERROR_FINGERPRINT_NUM_LESS_THAN_1 = -9;
    public static final int ERROR_INVALID_PARAM = -10;
    public static final int ERROR_PARAM_OUT_OF_BOUNDS = -11;
    public static final int TIME_OUT = -12;
    /**
     * 5 * 60 * 1000 = 300000 ms, so the port closes five minutes after the last call that found it
     * open, because each such call resets the deadline.
     */
    private static final int DELAY_TIME = 5 * 60 * 1000;
    private ThreadPoolManager threadPoolManager = ThreadPoolManager.getInstance();
    /**
     * Reader for the currently open port; each reopen replaces it, and older readers compare
     * themselves against this field to decide whether to forward bytes or trigger a close.
     */
    public volatile SerialPortInputStream mSerialPortInputStream;
    /**
     * Set on each successful open and nulled by execute; openFingerprintModule takes its fast
     * path, extending the deadline, only when this is non-null.
     */
    DelayCloseSerial mDelayCloseSerial;

    @Override
    public boolean checkTask(ITask task) {
        if (mSerialPortInputStream != null) {
            if (mSerialPortInputStream.getTask() == task) {
                return true;
            }
        }
        return false;
    }


    /**
     * Package-private, so instances come only from this package.
     */
    Fingerprint22Manager() {
    }

    private boolean openFingerprintModule() {
        // Uses the module's port path and baud rate from Constants.
        return openFingerprintModule(Constants.SERIAL_PORT_FINGER_PRINT, Constants.BAUDRATE_FINGER_PRINT);
    }


    @Override
    public void sendData(byte[] data) {
        // Writes are dropped when the port is closed (mOutputStream null), and write errors are
        // only printed, so the caller gets no signal from this method.
        synchronized (Fingerprint22Manager.class) {
            if (mOutputStream != null) {
                try {
                    LogTool.d("mOutputStream:" + data.length);
                    mOutputStream.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * @param uart     例如/dev/ttyHSL0
     */
    private boolean openFingerprintModule(String uart, int baudrate) {
        synchronized (Fingerprint22Manager.class) {
            // Fast path: already open with a live watchdog, so only the five-minute countdown is
            // restarted.
            if (isOpen && mDelayCloseSerial != null) {
                mDelayCloseSerial.setDelay(DELAY_TIME);
                return isOpen;
            }
            if (mSerialPort == null) {
                // The enable value must be written before the port is opened; if the write fails,
                // the current flag is returned and nothing is opened.
                if (!writeValueToNode(Constants.NODE_FP, Constants.ENNALBE_IO)) {
                    return isOpen;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // On IOException mSerialPort stays null, the block below is skipped and isOpen
                    // is left unchanged.
                    mSerialPort = new SerialPort(new File(uart), baudrate, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (mSerialPort != null) {
                    LogUtils.e(TAG, "Create Serial Port -> \nUART :" + uart + "\nBaudrate: " + baudrate);
                    mInputStream = mSerialPort.getInputStream();
                    mOutputStream = mSerialPort.getOutputStream();
                    isOpen = true;
                    // A new reader is made for each open. setRun must come before the job starts,
                    // because run exits after its first read when isRun is false.
                    mSerialPortInputStream = new SerialPortInputStream(mInputStream);
                    mSerialPortInputStream.setRun(isOpen);
                    ThreadPoolManager.getInstance().addTask(mSerialPortInputStream);
                    LogTool.d("串口已打开");
                    // 延时关掉串口
                    mDelayCloseSerial = new DelayCloseSerial(mInputStream, mOutputStream, mSerialPort,DELAY_TIME);
                    ThreadPoolManager.getInstance().addTask(mDelayCloseSerial);
                }
            }
        }
        // When the port object already exists but the fast path was not taken, nothing is opened
        // and the current flag is returned as is.
        return isOpen;
    }

    @Override
    public void closeFingerpringModule() {
        // Acts only once the watchdog job has started, since its isRun becomes true inside run.
        // Clearing isRun and zeroing the delay make the watchdog loop end within about a second
        // without closing a second time, while execute closes right now on the calling thread.
        if(mDelayCloseSerial!=null&&mDelayCloseSerial.isRun()){
            mDelayCloseSerial.setRun(false);
            mDelayCloseSerial.setDelay(0);
            mDelayCloseSerial.execute();
        }
    }


    /**
     * Writes the value to the given file path; returns true only if the write and close succeed,
     * which openFingerprintModule requires before opening the port.
     */
    private boolean writeValueToNode(String filename, String value) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
            bw.write(value);
            bw.close();
            LogUtils.e(TAG, "writeValueToNode:" + filename + ">:" + value);
            return true;
        } catch (IOException e) {
            LogUtils.e(TAG, "writeValueToNode Exception!");
            LogUtils.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取空编号
     */
    public int getEmptyId(IReceicedEmptyIdCallback receicedEmptyIdCallback, int repeat) {
        // repeat is only logged here; unlike getEnrollCount, no retry is made.
        LogTool.d("repeat:"+(repeat-1));
        int emptyId = -1;
        if (!checkSerialPort()) {
            return emptyId;
        }
        // Order matters in every operation. setTask first installs the task and a fresh queue,
        // then the command is sent so the reply lands in that queue, and only then is the queue
        // field read, picking up the new one.
        if (isOpen()) {
            GetEmptyIdTask getEmptyIdTask = new GetEmptyIdTask(mInputStream, receicedEmptyIdCallback);
            mSerialPortInputStream.setTask(getEmptyIdTask);
            sendData(CommandFactory.getEmptyId());
            LogTool.d("mSerialPortInputStream.queue+" + mSerialPortInputStream.queue.hashCode());
            // Returns -1 when the port cannot be opened; otherwise whatever the task reports.
            emptyId = getEmptyIdTask.getReturnValue(mSerialPortInputStream.queue);
        }
        return emptyId;
    }

    public boolean isExistAdministrator() {
        if (!checkSerialPort()) {
            return false;
        }
        if (isOpen()) {

            // Scans slots 0 through SERVER_ADMINISTRATOR_FINGERPRINT_NUM_MAX inclusive, one
            // command per slot, and stops at the first slot whose status is 1; any other status,
            // including an error, counts as no administrator.
            for (int i = 0; i <= Constants.SERVER_ADMINISTRATOR_FINGERPRINT_NUM_MAX; i++) {
                GetFingerprintStatusTask getFingerprintStatusTask = new GetFingerprintStatusTask(mInputStream);
                mSerialPortInputStream.setTask(getFingerprintStatusTask);
                sendData(CommandFactory.getFingerprintStatus(i));
                int ret = getFingerprintStatusTask.getReturnValue(mSerialPortInputStream.queue);
                if (ret == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 已注册的指纹数量
     */
    public int getEnrollCount(IGetEnrollCountCallback getEnrollCountCallback, int repeat) {
        int enrollCount = -1;
        // Retry count: repeat is decremented first, and another attempt is made only while it
        // stays above zero. With repeat 3 the calls see 2, 1 and 0, so there are at most three
        // attempts; repeat 1 or less gives one.
        repeat = repeat - 1;
        if (!checkSerialPort()) {
            if (repeat > 0) {
                enrollCount = getEnrollCount(getEnrollCountCallback, repeat);
            }
            return enrollCount;
        }
        if (isOpen()) {
            GetEnrollCountTask getEnrollCountTask = new GetEnrollCountTask(mInputStream, getEnrollCountCallback);
            mSerialPortInputStream.setTask(getEnrollCountTask);
            sendData(CommandFactory.getEnrollCount());
            enrollCount = getEnrollCountTask.getReturnValue(mSerialPortInputStream.queue);
        } else {
            if (repeat > 0) {
                enrollCount = getEnrollCount(getEnrollCountCallback, repeat);
            }
        }
        return enrollCount;
    }


    /**
     * 注册管理员指纹
     */
    public BaseTask registerAdministratorFingerprint(IRegisterAdministratorFingerprintCallback iRegisterAdministratorFingerprintCallback) {
        if (!checkSerialPort()) {
            return null;
        }
        int emptyId = getEmptyId(null, 3);
        // A negative id means the query failed. An id above
        // SERVER_ADMINISTRATOR_FINGERPRINT_NUM_MAX means no administrator slot is free, which is
        // reported through onAdministratorFull.
        if (emptyId < 0) {
            return null;
        }
        if(emptyId>Constants.SERVER_ADMINISTRATOR_FINGERPRINT_NUM_MAX){
            iRegisterAdministratorFingerprintCallback.onAdministratorFull();
            return null;
        }
        BaseTask baseTask = null;
        if (isOpen()) {
            baseTask = new EnrollFingerprintTask(mInputStream, iRegisterAdministratorFingerprintCallback, emptyId);
            mSerialPortInputStream.setTask(baseTask);
            sendData(CommandFactory.getEnroll(emptyId));
            // The task is returned after getReturnValue so the caller can stop it with
            // stopTask(BaseTask); every failure path returns null.
            baseTask.getReturnValue(mSerialPortInputStream.queue);
        }

        return baseTask;
    }

    private boolean checkSerialPort() {
        // openFingerprintModule returns the flag itself, so the exception is reached only if
        // isOpen is cleared between that return and this read, for example by a concurrent close.
        if (!openFingerprintModule()) {
            return false;
        }
        if (!isOpen()) {
            throw new RuntimeException("串口数据流未开启");
        }
        return true;
    }

    /**
     * 注册操作人员指纹
     */
    @Override
    public BaseTask registerOperatorFingerprint(Context context, IEnrollCallback iEnrollCallback) {
        LogTool.d("registerOperatorFingerprint");
        if (!checkSerialPort()) {
            return null;
        }
        int emptyId = getEmptyId(null, 3);
        if (emptyId < 0) {
            return null;
        }
        LogTool.d("emptyId:" + emptyId);
        // The enroll count is only logged.
        LogTool.d("enrollCount:" + getEnrollCount(null, 3));
        int operatorFingerNum = 15;
        // An empty id above the administrator maximum is used directly as the operator slot.
        if (emptyId > Constants.SERVER_ADMINISTRATOR_FINGERPRINT_NUM_MAX) {
            operatorFingerNum = emptyId;
        }
        LogTool.d("operatorFingerNum:" + operatorFingerNum);
        BaseTask baseTask = null;
        if (isOpen()) {
            // When the first empty slot is in the administrator range, slots 15 to 500 are polled
            // until one reports status 0. For example, if slots 15 and 16 report 1 and slot 17
            // reports 0, slot 17 is used. If none reports 0, the loop leaves operatorFingerNum at
            // 500.
            if (emptyId <= Constants.SERVER_ADMINISTRATOR_FINGERPRINT_NUM_MAX) {
                for (int i = 15; i <= 500; i++) {
                    GetFingerprintStatusTask getFingerprintStatusTask = new GetFingerprintStatusTask(mInputStream);
                    mSerialPortInputStream.setTask(getFingerprintStatusTask);
                    sendData(CommandFactory.getFingerprintStatus(i));
                    int ret = getFingerprintStatusTask.getReturnValue(mSerialPortInputStream.queue);
                    LogTool.d("ret=" + ret + ",i=" + i);
                    if (ret == 0) {
                        operatorFingerNum = i;
                        break;
                    }
                    operatorFingerNum = i;
                }
            }
            // Gives up with null when the chosen slot exceeds SERVER_OPERATER_FINGERPRINT_NUM_MAX.
            if (operatorFingerNum > Constants.SERVER_OPERATER_FINGERPRINT_NUM_MAX) {
                return null;
            }
            baseTask = new EnrollFingerprintTask(mInputStream, iEnrollCallback, operatorFingerNum);
            mSerialPortInputStream.setTask(baseTask);
            sendData(CommandFactory.getEnroll(operatorFingerNum));
            baseTask.getReturnValue(mSerialPortInputStream.queue);
        }

        return baseTask;
    }

    /**
     * isPrint is passed through to IdentifyTask; queryFingerprint sets it true and
     * checkAdministratorFingerprint sets it false.
     */
    public BaseTask identify(boolean isPrint, IIdentifyCallback iIdentifyCallback) {
        if (!checkSerialPort()) {
            return null;
        }
        if (isOpen()) {
            BaseTask baseTask = new IdentifyTask(mInputStream, isPrint, iIdentifyCallback);
            mSerialPortInputStream.setTask(baseTask);
            sendData(CommandFactory.getIdentify());
            baseTask.getReturnValue(mSerialPortInputStream.queue);
            return baseTask;
        }
        return null;
    }

    /**
     * 停止正在执行的指纹操作（异步）
     */
    public void stopTask(BaseTask baseTask) {
        // Only flags the given task; the reader keeps it installed and keeps queuing bytes for it.
        if (baseTask != null) {
            baseTask.setStop(true);
        }
    }
    /**
     * 停止正在执行的指纹操作（异步）
     */
    @Override
    public void stopTask() {
        // Uninstalls the current task: setTask(null) stops it and gives the reader a fresh queue,
        // and from then on the running reader drops incoming bytes until a new task is set.
        if (mSerialPortInputStream != null) {
            if (mSerialPortInputStream.getTask() != null) {
                mSerialPortInputStream.setTask(null);
            }
        }
    }

    /**
     * 指纹识别
     */
    @Override
    public BaseTask queryFingerprint(Context context, final IQueryFingerprintCallback callback) {
        // Adapts IIdentifyCallback to IQueryFingerprintCallback; the task argument of onException
        // is dropped.
        return identify(true, new IIdentifyCallback() {
            @Override
            public void onLeaveFingerTip() {
                callback.onLeaveFingerTip();
            }

            @Override
            public void onException(BaseTask task, byte command) {
                callback.onException(command);
            }

            @Override
            public void onReceivedFingerprintNum(int fingerNum) {
                callback.onSucceed(fingerNum);
            }
        });
    }

    public BaseTask checkAdministratorFingerprint(final ICheckAdministratorFingerprintCallback callback) {
        return identify(false, new IIdentifyCallback() {
            @Override
            public void onLeaveFingerTip() {
                callback.onLeaveFingerTip();
            }

            @Override
            public void onException(BaseTask task, byte command) {
                callback.onException(command);
            }

            @Override
            public void onReceivedFingerprintNum(int fingerIndex) {
                // An index up to SERVER_ADMINISTRATOR_FINGERPRINT_NUM_MAX passes; any higher index
                // fails with code -8.
                if (fingerIndex <= Constants.SERVER_ADMINISTRATOR_FINGERPRINT_NUM_MAX) {
                    callback.onSucceed(fingerIndex);
                }else if(fingerIndex>Constants.SERVER_ADMINISTRATOR_FINGERPRINT_NUM_MAX){
                    callback.onFail(CHECK_ADMINISTRATOR_ERROR_CODE_SPECIFIED_FINGERPRINT_IS_NOT_ADMINISTRATOR_FINGERPRINT, fingerIndex);
                    // The identify command is sent again without setTask, so the reply goes to
                    // whatever task and queue are installed at that moment.
                    Fingerprint22Manager.this.sendData(CommandFactory.getIdentify());
                }
            }
        });
    }

    @Override
    public int clearAllFingerprint(Context context, IClearAllFingerprintCallback callback, int repeat) {
        int ret = -1;
        repeat = repeat - 1;
        // Unlike clearSpecifiedNumFingerprint, a failed open returns -1 at once; the retry, with
        // the same countdown as getEnrollCount, only covers isOpen reading false after
        // checkSerialPort passed.
        if (!checkSerialPort()) {
            return -1;
        }

        if (isOpen()) {
            BaseTask baseTask = new ClearAllFingerprintTask(mInputStream, callback);
            mSerialPortInputStream.setTask(baseTask);
            sendData(CommandFactory.getClearAllTemplate());
            ret = baseTask.getReturnValue(mSerialPortInputStream.queue);
        } else {
            if (repeat > 0) {
                ret = clearAllFingerprint(context, callback, repeat);
            }
        }
        return ret;
    }

    @Override
    public int clearSpecifiedNumFingerprint(Context context, int num, IClearSpecifiedFingerprintCallback callback, int repeat) {
        int ret = -1;
        repeat = repeat - 1;
        // Both failure paths retry with the same countdown as getEnrollCount.
        if (!checkSerialPort()) {
            if (repeat > 0) {
                ret = clearSpecifiedNumFingerprint(context, num, callback, repeat);
            }
            return ret;
        }

        if (isOpen()) {
            BaseTask baseTask = new ClearSpecifiedNumFingerprintTask(mInputStream, callback);
            mSerialPortInputStream.setTask(baseTask);
            sendData(CommandFactory.getClearSpecifiedTemplate(num));
            ret = baseTask.getReturnValue(mSerialPortInputStream.queue);
        } else {
            if (repeat > 0) {
                ret = clearSpecifiedNumFingerprint(context, num, callback, repeat);
            }
        }
        return ret;
    }

    public int getAllFingerprintStatus(IGetAllFfingerprintStatusCallback callback) {
        int ret = 0;
        if (!checkSerialPort()) {
            return -1;
        }
        if (isOpen()) {
            // Polls slots 0..499, each with its own task and queue, then calls onSucceed once with
            // all 500 statuses. Each slot's status is stored as returned, error values included.
            // The method returns 0 after that, or -1 if the port could not be opened.
            int size = 500;
            int[] statusArray = new int[size];
            for (int i = 0; i < size; i++) {
                GetFingerprintStatusTask getFingerprintStatusTask = new GetFingerprintStatusTask(mInputStream);
                mSerialPortInputStream.setTask(getFingerprintStatusTask);
                sendData(CommandFactory.getFingerprintStatus(i));
                int status = getFingerprintStatusTask.getReturnValue(mSerialPortInputStream.queue);
                statusArray[i] = status;
            }
            callback.onSucceed(statusArray);
        } else {
            ret = -1;
        }
        return ret;
    }

    public int getSpecifiedFingerprintStatus(int index, int repeat) {
        int ret = -1;
        repeat = repeat - 1;
        // Same retry countdown as getEnrollCount; returns the slot status or -1.
        if (!checkSerialPort()) {
            if (repeat > 0) {
                ret = getSpecifiedFingerprintStatus(index, repeat);
            }
            return ret;
        }
        if (isOpen()) {
            GetFingerprintStatusTask getFingerprintStatusTask = new GetFingerprintStatusTask(mInputStream);
            mSerialPortInputStream.setTask(getFingerprintStatusTask);
            sendData(CommandFactory.getFingerprintStatus(index));
            ret = getFingerprintStatusTask.getReturnValue(mSerialPortInputStream.queue);
        } else {
            if (repeat > 0) {
                ret = getSpecifiedFingerprintStatus(index, repeat);
            }
        }
        return ret;
    }

    @Override
    public int readSpecifiedNumTemplate(Context context, int num, IReadSpecifiedNumTemplateCallback callback) {
        int ret = -1;
        if (!checkSerialPort()) {
            return ret;
        }
        if (isOpen()) {
            BaseTask baseTask = new ReadSpecifiedNumTemplateTask(mInputStream, callback);
            mSerialPortInputStream.setTask(baseTask);
            sendData(CommandFactory.readSpecifiedNumTemplate(num));
            // Returns the task's result, or -1 if the port could not be opened.
            ret = baseTask.getReturnValue(mSerialPortInputStream.queue);
        }

        return ret;
    }

    @Override
    public int writeSpecifiedNumTemplate(Context context, int num, byte[] template, ISendTemplateCallback callback) {
        int ret = -1;
        if (!checkSerialPort()) {
            return ret;
        }
        if (isOpen()) {
            // 写指令
            BaseTask writeTemplateTask = new WriteTemplateTask(mInputStream);
            mSerialPortInputStream.setTask(writeTemplateTask);
            sendData(CommandFactory.writeTemplate());
            ret = writeTemplateTask.getReturnValue(mSerialPortInputStream.queue);
            if (ret >= 0) {
                // 发模板
                BaseTask sendTemplateTask = new SendTemplateTask(mInputStream, callback);
                mSerialPortInputStream.setTask(sendTemplateTask);
                sendData(CommandFactory.sendTemplate(num, template));
                ret = sendTemplateTask.getReturnValue(mSerialPortInputStream.queue);
            }
        }

        return ret;
    }

    public int getSaftyLevel() {
        int ret = -1;
        if (!checkSerialPort()) {
            return ret;
        }
        if (isOpen()) {
            // 写指令
            BaseTask baseTask = new SetOrGetParameterTask(mInputStream);
            mSerialPortInputStream.setTask(baseTask);
            sendData(CommandFactory.getSaftyLevel());
            ret = baseTask.getReturnValue(mSerialPortInputStream.queue);
        }
        return ret;
    }

    public int setSaftyLevel(int level) {
        int ret = -1;
        // The range check runs before the port is touched, so level 0 or 6 returns -11 without
        // opening the port, while 1 to 5 are sent.
        if (level < 1 || level > 5) {
            return ERROR_PARAM_OUT_OF_BOUNDS;
        }
        if (!checkSerialPort()) {
            return ret;
        }
        if (isOpen()) {
            // 写指令
            BaseTask baseTask = new SetOrGetParameterTask(mInputStream);
            mSerialPortInputStream.setTask(baseTask);
            sendData(CommandFactory.setSaftyLevel(level));
            ret = baseTask.getReturnValue(mSerialPortInputStream.queue);
        }
        return ret;
    }

    /**
     * The setters replace the fields only. The running reader and watchdog keep the objects they
     * captured, and execute clears a field only when it still holds its own object.
     */
    public SerialPort getmSerialPort() {
        return mSerialPort;
    }

    public void setmSerialPort(SerialPort mSerialPort) {
        this.mSerialPort = mSerialPort;
    }

    public InputStream getmInputStream() {
        return mInputStream;
    }

    public void setmInputStream(InputStream mInputStream) {
        this.mInputStream = mInputStream;
    }

    public OutputStream getmOutputStream() {
        return mOutputStream;
    }

    public void setmOutputStream(OutputStream mOutputStream) {
        this.mOutputStream = mOutputStream;
    }

    /**
     * Reader job for one open port. While a task is installed, it copies each chunk it reads into
     * the current queue; a stopped older reader instead forwards chunks to the manager's current
     * reader. When its loop ends and it is still the current reader, it asks the watchdog to close
     * the module.
     */
    public class SerialPortInputStream implements Runnable {
        boolean isRun;
        boolean isStop;
        /**
         * Replaced, not cleared, by every setTask, so a task reads the queue that was current when
         * its command was sent.
         */
        LinkedBlockingDeque<byte[]> queue = new LinkedBlockingDeque<>();
        InputStream is;
        byte[] buffer;

        public SerialPortInputStream(InputStream is) {
            this.is = is;
        }

        public void setRun(boolean run) {
            isRun = run;
        }

        public BaseTask getTask() {
            return task;
        }

        private volatile BaseTask task;

        @Override
        public void run() {
            LogTool.d("串口读取流打开," + is);
            // One 1024-byte buffer is reused for every read.
            buffer = new byte[1024];
            int size;
            while (true) {
                try {
                    if ((size = is.read(buffer)) > 0) {
                        LogTool.d(is + "接收到数据：" + size);
                        if(task!=null){
                            LogTool.d("task：");
                            // Each chunk is copied to an array of exactly size bytes because the
                            // buffer is overwritten by the next read.
                            byte[] data = new byte[size];
                            System.arraycopy(buffer, 0, data, 0, size);
                            queue.offer(data);
                        }else if(!isRun){
                            // 已停止的旧读取流把数据转交给当前读取流
                            if(mSerialPortInputStream!=null&&mSerialPortInputStream!=this){
                                LogTool.d("task1："+queue.hashCode());
                                byte[] data = new byte[size];
                                System.arraycopy(buffer, 0, data, 0, size);
                                mSerialPortInputStream.queue.offer(data);
                            }
                        }
                    }
                } catch (IOException e) {
                    // A read error ends this reader.
                    isRun = false;
                    LogTool.d(e.toString());
                }
                // isRun is checked only after a read returns or throws, so setRun(false) takes
                // effect at the next return of read.
                if (!isRun) {
                    break;
                }
            }
            isStop = true;
            LogTool.d("串口读取流关闭" + is);
            // Only the current reader closes the module on exit, so a read error on the live port
            // shuts the module down through execute. After a normal close, execute has already
            // nulled mDelayCloseSerial, so this path does not close again.
            if (mSerialPortInputStream == this) {
                LogTool.d("串口读取流关闭,closeFingerpringModule");
                if(mDelayCloseSerial!=null) {
                    LogTool.d("结束,closeFingerpringModule");
                    mDelayCloseSerial.execute();
                }
            }
        }

        public boolean isStop() {
            return isStop;
        }

        /**
         * Synchronized on the reader. The old task is always stopped, and it is marked closed only
         * when another task replaces it, not when it is cleared with null. A fresh queue is
         * created on every call, so bytes offered after the swap go to the new queue rather than
         * the old task's.
         */
        public synchronized void setTask(BaseTask task) {
            if (this.task != null) {
                LogTool.d("this.task=" + this.task + ",");
                if (task != null) {
                    this.task.setClose(true);
                }
                this.task.setStop(true);
            }
            queue = new LinkedBlockingDeque<>();
            LogTool.d("this.queue=" + queue.hashCode() + ",");
            this.task = task;
        }
    }

    /**
     * 延时关闭串口
     */
    class DelayCloseSerial implements Runnable {
        boolean isRun;
        InputStream is;
        OutputStream os;
        long endTime;
        SerialPort sp;
        public DelayCloseSerial(InputStream is, OutputStream os, SerialPort sp, int delayTime) {
            this.is = is;
            this.os = os;
            this.sp = sp;
            // endTime is an absolute wall-clock time; setDelay moves it to now plus the given
            // delay, so setDelay(0) ends the wait at the next poll.
            endTime = System.currentTimeMillis() + delayTime;
        }

        public void setDelay(long delayTime) {
            endTime = System.currentTimeMillis() + delayTime;
        }


        public boolean isRun() {
            return isRun;
        }

        public void setRun(boolean run) {
            isRun = run;
        }

        @Override
        public void run() {
            isRun = true;
            try {
                while (true) {
                    // Because polling runs in one-second steps, the close happens up to about a
                    // second after endTime.
                    Thread.sleep(1000);
                    if (System.currentTimeMillis() >= endTime) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Clearing isRun here and in closeFingerpringModule keeps this job from running
            // execute twice.
            if (isRun) {
                isRun = false;
                execute();
            }
        }

        /**
         * 执行关闭串口
         */
        public void execute() {
            // The reader is taken from the manager's field, while the streams and port closed
            // below are this watchdog's own.
            SerialPortInputStream mSerialPortInputStream = Fingerprint22Manager.this.mSerialPortInputStream;
            synchronized (Fingerprint22Manager.class) {
                // Clearing mDelayCloseSerial and isOpen first makes the next open take the full
                // path, and stops the reader's exit path from calling execute again.
                mDelayCloseSerial = null;
                Fingerprint22Manager.this.isOpen = false;
                // Uninstalls the current task before the streams are closed.
                stopTask();
                mSerialPortInputStream.setRun(false);
                try {
                    mSerialPortInputStream.is.close();
                } catch (IOException e) {
                    LogTool.d(e.toString());
                }
                // Manager fields are cleared only when they still hold this watchdog's objects, so
                // a port opened later is left alone.
                if (is == Fingerprint22Manager.this.mInputStream) {
                    Fingerprint22Manager.this.mInputStream = null;
                }
                LogTool.d("mInputStream.close()");
                IOUtils.closeQuietly(os);
                if (os == Fingerprint22Manager.this.mOutputStream) {
                    Fingerprint22Manager.this.mOutputStream = null;
                }
                LogTool.d("mOutputStream.close()");
                // Nulling mSerialPort lets openFingerprintModule rebuild the port on the next
                // call.
                if (sp != null) {
                    sp.close();
                    if (sp == mSerialPort) {
                        Fingerprint22Manager.this.mSerialPort = null;
                    }
                    LogTool.d("mSerialPort.close()");
                }
                // The disable value is written last, after the port is closed; a failed write is
                // only logged.
                writeValueToNode(Constants.NODE_FP, Constants.DISABLE_IO);
            }
        }
    }


}
