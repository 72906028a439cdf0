/*
 * Drives a serial-port fingerprint module. Each command method powers the module on through a
 * sysfs path written by reflection, opens /dev/ttyMT1 on first use, installs a task as the current
 * receiver, sends a command built by CommandFactory and lets the task read the reply from a byte
 * queue. Incoming chunks are queued only while a task is installed, and installing a new task
 * stops the previous one and starts a fresh queue. A pool thread closes the port and powers the
 * module off once 300000 ms pass without another open call, and port state changes happen under
 * the class-wide lock on Fingerprint24Manager.
 */
package com.valdeto.serialportlib.fingerprint;

import android.content.Context;

import com.prirotix.SerialPort.IDataProc;
import com.prirotix.SerialPort.SerialPort;
import com.valdeto.serialportlib.Constants;
import com.valdeto.serialportlib.fingerprint.callback.IClearAllFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IClearSpecifiedFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IEnrollCallback;
import com.valdeto.serialportlib.fingerprint.callback.IIdentifyCallback;
import com.valdeto.serialportlib.fingerprint.callback.IQueryFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IReadSpecifiedNumTemplateCallback;
import com.valdeto.serialportlib.fingerprint.callback.IReceicedEmptyIdCallback;
import com.valdeto.serialportlib.fingerprint.callback.ISendTemplateCallback;
import com.valdeto.serialportlib.fingerprint.task.BaseTask;
import com.valdeto.serialportlib.fingerprint.task.ClearAllFingerprintTask;
import com.valdeto.serialportlib.fingerprint.task.ClearSpecifiedNumFingerprintTask;
import com.valdeto.serialportlib.fingerprint.task.EnrollFingerprintTask;
import com.valdeto.serialportlib.fingerprint.task.GetEmptyIdTask;
import com.valdeto.serialportlib.fingerprint.task.GetFingerprintStatusTask;
import com.valdeto.serialportlib.fingerprint.task.IdentifyTask;
import com.valdeto.serialportlib.fingerprint.task.ReadSpecifiedNumTemplateTask;
import com.valdeto.serialportlib.fingerprint.task.SendTemplateTask;
import com.valdeto.serialportlib.fingerprint.task.WriteTemplateTask;
import com.valdeto.serialportlib.utils.LogTool;
import com.valdeto.serialportlib.utils.ThreadPoolManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingDeque;

public class Fingerprint24Manager implements IFingerprintManager{

    /**
     * Sysfs path that gets 1 to power the module on and 0 to power it off; a readback of 1 counts
     * as powered.
     */
    public static final String FINGERPRINTName = "/sys/devices/platform/cust_driver/driver/GPIO3_NAME";

    /**
     * Calls writeSysFileStatusInt on the custservice system service through reflection on
     * android.app.CustServiceManager; every exception, including a missing class or method, is
     * swallowed, so callers confirm the write by reading the path back.
     */
    private void writeSysFileStatusInt(Context context, String path, int value) {
        try {
            Object custService = context.getSystemService("custservice");
            Method method = Class.forName("android.app.CustServiceManager").getDeclaredMethod("writeSysFileStatusInt", new Class[] { String.class, Integer.TYPE });
            method.setAccessible(true);
            if (method != null){
                method.invoke(custService, path, value);
            }
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Reads an int through the same reflective service call; returns 0 on any exception, which
     * callers treat the same as not powered.
     */
    private int readSysFileStatusInt(Context context, String path) {
        int status = 0;
        try {
            Object custService = context.getSystemService("custservice");
            Method method = Class.forName("android.app.CustServiceManager").getDeclaredMethod("readSysFileStatusInt", new Class[] { String.class });
            method.setAccessible(true);
            if (method != null) {
                status = ((Integer)method.invoke(custService, path)).intValue();
            }
            return status;
        } catch (Exception e) {
        }
        return 0;
    }


    /**
     * Receiver registered with the serial port that buffers incoming bytes for whichever task is
     * currently installed.
     */
    class SerialPortInputStream implements IDataProc{
        /**
         * Replaced with a new deque on every setTask, so callers must read this field after
         * installing their task to get the queue the reply lands in.
         */
        LinkedBlockingDeque<byte[]> queue = new LinkedBlockingDeque<>();

        /**
         * Volatile so a change made in setTask is visible to onDataReceived on whatever thread
         * delivers the data.
         */
        private volatile BaseTask task;

        public BaseTask getTask(){
            return task;
        }
        @Override
        public void onDataReceived(byte[] data) {
            if (data == null) return;
            LogTool.d(data.length+",接收到数据");

            // Data arriving while no task is installed is dropped; each kept chunk is copied so
            // the queued array shares no storage with the array passed in.
            if (task != null){
                LogTool.d("task：");
                byte[] tmp = new byte[data.length];
                System.arraycopy(data,0,tmp,0,data.length);
                queue.offer(tmp);
            }
        }

        /**
         * Synchronized so two installs cannot interleave. Replacing a task with another marks the
         * old one closed and stopped, while clearing with null only stops it. The queue is
         * replaced, so bytes already queued for the old command are left behind.
         */
        public synchronized void setTask(BaseTask task){
            if (this.task!=null){
                if (task != null) {
                    this.task.setClose(true);
                }
                this.task.setStop(true);
            }
            LogTool.d("this.task="+this.task+",");
            queue = new LinkedBlockingDeque<>();
            this.task = task;
        }
    }

    /**
     * Created together with mSerialPort in openFingerprintModule and kept after the port closes,
     * so stopTask and checkTask still work on it.
     */
    SerialPortInputStream mSerialPortInputStream;

    /**
     * Set to null by execute once the port it holds is closed, which makes the next
     * openFingerprintModule power on and open a new port.
     */
    SerialPort mSerialPort;

    /**
     * Idle timer run on the thread pool: it polls once a second until endTime passes, then closes
     * the port it was built with and powers the module off. The context is held weakly, and if it
     * has been collected the power-off step is skipped.
     */
    class DelayCloseSerial implements Runnable{
        long endTime;
        SerialPort sp;
        WeakReference<Context> refContext;

        public DelayCloseSerial(Context context,SerialPort sp,int delay){
            this.sp = sp;
            endTime = System.currentTimeMillis()+delay;
            refContext = new WeakReference<>(context);
        }
        /**
         * Moving endTime forward keeps the port open; setDelay(0) lets the next poll, at most one
         * second later, end the wait.
         */
        public void setDelay(long delay){
            endTime = System.currentTimeMillis()+delay;
        }

        public boolean isRun() {
            return isRun;
        }

        public void setRun(boolean run) {
            isRun = run;
        }

        /**
         * Set when run starts and cleared before execute, so a later wake-up of run does not close
         * the module a second time.
         */
        boolean isRun;
        @Override
        public void run() {
            isRun = true;
            try {
                while (true){
                    Thread.sleep(1000);
                    if (System.currentTimeMillis()>=endTime){
                        break;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // closeFingerpringModule clears isRun before calling execute itself, so this check
            // keeps the woken thread from running execute again.
            if (isRun){
                isRun = false;
                execute();
            }
        }

        /**
         * Holds the class lock so it cannot interleave with sendData or openFingerprintModule.
         * Clearing mDelayCloseSerial and isOpen first makes the next open start from power-on.
         * Power-off runs only while sp is still the current port, so a timer left from an earlier
         * port does not cut power to a newer one.
         */
        public void execute(){
            synchronized (Fingerprint24Manager.class) {
                mDelayCloseSerial = null;
                isOpen = false;
                stopTask();
                if (sp != null) {
                    sp.close();
                    if (sp == mSerialPort) {
                        mSerialPort = null;
                        if (refContext != null && refContext.get() != null) {
                            writeSysFileStatusInt(refContext.get(), FINGERPRINTName, 0);
                            // isOpen follows the readback, so it stays true only if the path still
                            // reads 1 after 0 was written.
                            isOpen = readSysFileStatusInt(refContext.get(), FINGERPRINTName) == 1;
                            LogTool.d("下电：" + isOpen);
                        }
                    }
                }
            }
        }
    }

    DelayCloseSerial mDelayCloseSerial;
    /**
     * Writes under the class lock so a write cannot overlap execute closing the port; with no open
     * port the bytes are discarded. data must be non-null while a port exists because its length
     * is logged.
     */
    @Override
    public void sendData(byte[] data) {
        synchronized (Fingerprint24Manager.class) {
            if (mSerialPort != null) {
                LogTool.d("mOutputStream:" + data.length);
                mSerialPort.write(data);
            }
        }
    }

    /**
     * True only after the power-on readback returned 1; cleared by execute.
     */
    boolean isOpen = false;
    /**
     * Idle time in milliseconds, five minutes, before the timer closes the port.
     */
    private final static int DELAY_TIME = 300000;
    /**
     * Example: the first call powers on, reads 1, waits 500 ms, opens /dev/ttyMT1 and starts a
     * timer due 300000 ms later; a call two minutes later finds isOpen and the timer set and only
     * pushes the deadline to 300000 ms from then. A readback other than 1 returns false with
     * mSerialPort left null, so the next call tries power-on again.
     */
    private boolean openFingerprintModule(Context context){
        synchronized (Fingerprint24Manager.class) {
            if (isOpen&&mDelayCloseSerial != null) {
                mDelayCloseSerial.setDelay(DELAY_TIME);
                return isOpen;
            }
            if (mSerialPort == null ) {
                isOpen = false;
                writeSysFileStatusInt(context, FINGERPRINTName, 1);
                isOpen = readSysFileStatusInt(context,FINGERPRINTName)==1;
                LogTool.d("上电:" + isOpen);
                if (!isOpen) return false; // 上电失败不打开串口，下次调用重新上电
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mSerialPort = new SerialPort("/dev/ttyMT1", Constants.BAUDRATE_FINGER_PRINT);
                mSerialPortInputStream = new SerialPortInputStream();
                mSerialPort.setDataReceiver(mSerialPortInputStream);
                mSerialPort.open();

                // The application context goes to the timer so it does not hold the caller's
                // context.
                mDelayCloseSerial = new DelayCloseSerial(context.getApplicationContext(),mSerialPort,DELAY_TIME);
                ThreadPoolManager.getInstance().addTask(mDelayCloseSerial);
            }
        }
        return isOpen;
    }

    public boolean isOpen(){
        return isOpen;
    }

    private boolean checkSerialPort(Context context){
        if (!openFingerprintModule(context)){
            return false;
        }



        if (!isOpen()){
            throw new RuntimeException("串口数据流未开启");
        }
        return true;
    }

    /**
     * Returns the free slot reported by the module, or -1 when the module could not be opened. The
     * task is installed before the command is sent so the reply is queued for it rather than
     * dropped or left in a replaced queue.
     */
    public int getEmptyId(Context context, IReceicedEmptyIdCallback receicedEmptyIdCallback){
        if (checkSerialPort(context)&&isOpen()){
            GetEmptyIdTask task = new GetEmptyIdTask(null,receicedEmptyIdCallback);
            mSerialPortInputStream.setTask(task);
            sendData(CommandFactory.getEmptyId());
            return task.getReturnValue(mSerialPortInputStream.queue);
        }
        return -1;
    }

    /**
     * Returns the task after getReturnValue so callers can compare it through checkTask, or null
     * when the module could not be opened; close is passed through to IdentifyTask.
     */
    public BaseTask identify(Context context,boolean close,IIdentifyCallback identifyFingerprintCallback){
        if (checkSerialPort(context)&&isOpen()){
            BaseTask task = new IdentifyTask(null,close,identifyFingerprintCallback);
            mSerialPortInputStream.setTask(task);
            sendData(CommandFactory.getIdentify());
            task.getReturnValue(mSerialPortInputStream.queue);
            return task;
        }
        return null;
    }

    @Override
    public ITask registerOperatorFingerprint(Context context,IEnrollCallback createFingerprintCallback){

        if (!checkSerialPort(context)){
            return null;
        }
        int emptyId = getEmptyId(context,null);
        if (emptyId < 0) return null;
        if (emptyId > Constants.SERVER_OPERATER_FINGERPRINT_NUM_MAX){
            //满了
            return null;
        }
        LogTool.d("emptyId:"+emptyId);
        int enrollId;
        if(emptyId<=Constants.SERVER_ADMINISTRATOR_FINGERPRINT_NUM_MAX){
            enrollId = 15;
        }else {
            enrollId = emptyId;
        }
        if (isOpen()) {
            if(emptyId<=Constants.SERVER_ADMINISTRATOR_FINGERPRINT_NUM_MAX){
                // scan slots from 15 upward for an unused one
                for (int i = 15; i < 500; i++) {
                    GetFingerprintStatusTask task = new GetFingerprintStatusTask(null);
                    mSerialPortInputStream.setTask(task);
                    sendData(CommandFactory.getFingerprintStatus(i));
                    // Example: slots 15 and 16 report nonzero and 17 reports 0, so enrollId
                    // becomes 16, then 17, and the loop stops with 17.
                    int status = task.getReturnValue(mSerialPortInputStream.queue);
                    LogTool.d("ret="+status+",i="+i);
                    enrollId = status == 0 ? i : i + 1; // 到499仍无空位时为500，下面不再录入
                    if((status == 0)){
                        //没用过的ID
                        break;
                    }
                }
            }
            // Rejects both a scan that ran past 499 and a slot beyond the operator range.
            if (enrollId>Constants.SERVER_OPERATER_FINGERPRINT_NUM_MAX) {
                return null;
            }
            // The enroll task is returned so the caller can track it with checkTask or end it with
            // stopTask.
            BaseTask task = new EnrollFingerprintTask(null,createFingerprintCallback,enrollId);
            mSerialPortInputStream.setTask(task);
            sendData(CommandFactory.getEnroll(enrollId));
            task.getReturnValue(mSerialPortInputStream.queue);
            return task;
        }
        return null;
    }

    @Override
    public ITask queryFingerprint(Context context,IQueryFingerprintCallback queryFingerprintCallback){
        // Runs identify with close set to true and adapts its callbacks: the task argument of
        // onException is dropped and the matched number goes to onSucceed.
        return identify(context,true, new IIdentifyCallback() {
            @Override
            public void onLeaveFingerTip() {
                queryFingerprintCallback.onLeaveFingerTip();
            }

            @Override
            public void onException(BaseTask task,byte errorCode) {
                queryFingerprintCallback.onException(errorCode);
            }

            @Override
            public void onReceivedFingerprintNum(int num) {
                queryFingerprintCallback.onSucceed(num);
            }
        });
    }


    @Override
    public void closeFingerpringModule(){
        if (mDelayCloseSerial!=null && mDelayCloseSerial.isRun()) {
            mDelayCloseSerial.setRun(false);
            mDelayCloseSerial.setDelay(0);
            mDelayCloseSerial.execute();
        }
    }

    @Override
    public void stopTask(){
        if (mSerialPortInputStream!=null&&mSerialPortInputStream.getTask()!=null){
            mSerialPortInputStream.setTask(null);
        }
    }

    @Override
    public int clearAllFingerprint(Context context,IClearAllFingerprintCallback clearAllFingerprintCallback, int flag) {
        // flag counts attempts: it is decremented on entry and the retry branch recurses only
        // while it stays above zero, so flag 1 never retries.
        flag--;
        if (!checkSerialPort(context)){ return -1; }

        int ret = -1;
        if(isOpen()){
            ClearAllFingerprintTask task = new ClearAllFingerprintTask(null,clearAllFingerprintCallback);
            mSerialPortInputStream.setTask(task);
            sendData(CommandFactory.getClearAllTemplate());
            ret = task.getReturnValue(mSerialPortInputStream.queue);
        }else {
            if (flag>0){
                //串口被关闭，重新尝试
                ret = clearAllFingerprint(context,clearAllFingerprintCallback,flag);
            }
        }
        return ret;
    }

    @Override
    public int clearSpecifiedNumFingerprint(Context context,int num, IClearSpecifiedFingerprintCallback clearSpecifiedFingerprintCallback, int flag) {
        flag--;
        int ret = -1;
        if (checkSerialPort(context)&&isOpen()){
            ClearSpecifiedNumFingerprintTask task = new ClearSpecifiedNumFingerprintTask(null,clearSpecifiedFingerprintCallback);
            mSerialPortInputStream.setTask(task);
            sendData(CommandFactory.getClearSpecifiedTemplate(num));
            ret = task.getReturnValue(mSerialPortInputStream.queue);
        }else {
            if (flag>0){
                //串口被关闭，重新尝试
                ret = clearSpecifiedNumFingerprint(context,num,clearSpecifiedFingerprintCallback,flag);
            }
        }
        return ret;
    }

    @Override
    public int readSpecifiedNumTemplate(Context context,int num, IReadSpecifiedNumTemplateCallback readSpecifiedNumTemplateCallback){
        int ret = -1;
        if (checkSerialPort(context)&&isOpen()){
            BaseTask task = new ReadSpecifiedNumTemplateTask(null,readSpecifiedNumTemplateCallback);
            mSerialPortInputStream.setTask(task);
            sendData(CommandFactory.readSpecifiedNumTemplate(num));
            ret = task.getReturnValue(mSerialPortInputStream.queue);
        }
        return ret;
    }

    @Override
    public int writeSpecifiedNumTemplate(Context context,int num,byte[] template,final ISendTemplateCallback sendTemplateCallback) {
        int ret = -1;
        if (checkSerialPort(context)&&isOpen()){
            BaseTask task = new WriteTemplateTask(null);
            mSerialPortInputStream.setTask(task);
            sendData(CommandFactory.writeTemplate());
            ret = task.getReturnValue(mSerialPortInputStream.queue);
            if (ret>=0){
                task = new SendTemplateTask(null,sendTemplateCallback);
                mSerialPortInputStream.setTask(task);
                sendData(CommandFactory.sendTemplate(num,template));
                ret = task.getReturnValue(mSerialPortInputStream.queue);
            }
        }
        return ret;
    }

    @Override
    public boolean checkTask(ITask task){
        if (mSerialPortInputStream!=null){
            return mSerialPortInputStream.getTask()==task;
        }
        return false;
    }


}
