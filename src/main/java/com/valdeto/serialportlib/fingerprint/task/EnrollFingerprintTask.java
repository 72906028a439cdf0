/*
 * Drives fingerprint enrollment, which spans several response packages: press prompts, lift cues
 * and a final result. parseCmd does not call the base version, so a single package does not stop
 * the task; only onEnrollFingerComplete stops it and stores the result. Each parser event is
 * forwarded to the caller's callback through a wrapper that also records return values.
 * getReturnValue polls with a much longer timeout than the base, 1500 ms per poll and up to 161
 * empty polls.
 */
package com.valdeto.serialportlib.fingerprint.task;

import com.valdeto.serialportlib.fingerprint.FingerprintManager;
import com.valdeto.serialportlib.fingerprint.callback.IEnrollCallback;
import com.valdeto.serialportlib.utils.DataUtils;
import com.valdeto.serialportlib.utils.LogTool;

import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class EnrollFingerprintTask extends BaseTask {
    private static final String TAG = "EnrollFingerprintTask";
    private IEnrollCallback iEnrollCallback;

    /**
     * Slot number passed to the second constructor, or -1 when none is given; this class only
     * stores it and returns it from getEmptyId.
     */
    int emptyId = -1;
    public EnrollFingerprintTask(InputStream inputStream, IEnrollCallback iEnrollCallback) {
        super(inputStream);
        this.iEnrollCallback = iEnrollCallback;
    }

    public EnrollFingerprintTask(InputStream inputStream, IEnrollCallback iEnrollCallback,int emptyId) {
        this(inputStream,iEnrollCallback);
        this.emptyId=emptyId;
    }

    private void stopTask() {
        setStop(true);
    }

    public int getEmptyId() {
        return emptyId;
    }

    @Override
    protected void parseCmd(byte[] cmd) {
        LogTool.d("cmd："+DataUtils.byte2hex(Arrays.copyOf(cmd,cmd.length)));
        // Wraps the caller's callback so that completion and errors also update this task's state
        // before being forwarded.
        fingerPrintCmdParser.parseCmd(cmd, new IEnrollCallback() {
                    @Override
                    public void onWaitFirstTimePressFinger() {
                        iEnrollCallback.onWaitFirstTimePressFinger();
                    }

                    @Override
                    public void onWaitSecondTimePressFinger() {
                        iEnrollCallback.onWaitSecondTimePressFinger();
                    }

                    @Override
                    public void onWaitThirdTimePressFinger() {
                        iEnrollCallback.onWaitThirdTimePressFinger();
                    }

                    @Override
                    public void onEnrollFingerComplete(int result) {
                        // Stopping first makes the next execute call report completion, which ends
                        // getReturnValue with this result.
                        stopTask();
                        LogTool.d("接收到onEnrollFingerComplete="+result);
                        setReturnValue(result);
                        iEnrollCallback.onEnrollFingerComplete(result);
                        setClose(false);
                    }

                    @Override
                    public void onCueOffFinger() {
                        iEnrollCallback.onCueOffFinger();
                    }

                    @Override
                    public void onException(BaseTask task, byte errCode) {
                        LogTool.d("接收到onException="+errCode);
                        // An error only records errCode as the return value; the task is not
                        // stopped, so polling continues until completion, timeout or checkTask
                        // failing. The error is forwarded with this task as the source.
                        setReturnValue(errCode);
                        iEnrollCallback.onException(EnrollFingerprintTask.this,errCode);
                    }

                    @Override
                    public void onReceivedFingerprintNum(int fingerprintNum) {
                        iEnrollCallback.onReceivedFingerprintNum(fingerprintNum);
                    }
                }
        );
    }




    /**
     * 接收数据,每次等待1500ms,连续160次没有数据视为超时
     *
     * @return 返回值,超时为-2,异常为-3
     */
    @Override
    public int getReturnValue(LinkedBlockingDeque<byte[]> queue) {
        // i counts consecutive empty polls; 161 in a row, about 241.5 s, end with -2.
        int i = 0;
        boolean executeResult;
        do {
            try {
                byte[] dataTemp = queue.poll(1500L, TimeUnit.MILLISECONDS);
                if (dataTemp == null) {
                    i++;
                }else {
                    i=0;
                }
                // Also returns -2 if the task is already stopped or parsed before this poll.
                // Unlike the base, returnValue is left unchanged on timeout and on exception.
                if (i>160||!FingerprintManager.getSingleton().checkTask(this)||isParsed||isStop) {
                    LogTool.d("GET_RETURN_VALUE_TIME_OUT"+Thread.currentThread().getName());
                    return -2;
                }
                executeResult = execute(dataTemp);
            } catch (Exception e) {
                LogTool.e(e);
                return -3;
            }
        }while (!executeResult);
        LogTool.d(returnValue+Thread.currentThread().getName());
        return returnValue;
    }
}
