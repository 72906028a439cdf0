/*
 * Runs a fingerprint identify session. parseCmd hands each received frame to the inherited parser,
 * with a callback that forwards events to the caller's IIdentifyCallback and decides whether to
 * send the identify command again. getReturnValue drains the response queue and passes frames to
 * the inherited execute until it reports completion or the wait gives up. In multiple mode each
 * recognised fingerprint triggers another identify command. In single mode the first recognised
 * number becomes the return value. An empty template store stops and closes the task with -6.
 */
package com.valdeto.serialportlib.fingerprint.task;

import com.valdeto.serialportlib.fingerprint.CommandFactory;
import com.valdeto.serialportlib.fingerprint.FingerprintManager;
import com.valdeto.serialportlib.fingerprint.callback.IIdentifyCallback;
import com.valdeto.serialportlib.utils.DataUtils;
import com.valdeto.serialportlib.utils.LogUtils;

import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class IdentifyTask extends BaseTask {
    private static final String TAG = "IdentifyTask";
    private IIdentifyCallback iIdentifyCallback;
    /**
     * When true, a recognised fingerprint sends the identify command again instead of finishing
     * the task.
     */
    private boolean isMultipleIdentify;

    public IdentifyTask(InputStream inputStream, boolean isMultipleIdentify, IIdentifyCallback iIdentifyCallback) {
        super(inputStream);
        this.iIdentifyCallback = iIdentifyCallback;
        this.isMultipleIdentify = isMultipleIdentify;
    }

    private void sendIdentifyCmd() {
        LogUtils.e(TAG, "发送查询指纹指令");
        byte[] identifyCmd = CommandFactory.getIdentify();
        FingerprintManager.getSingleton().sendData(identifyCmd);
    }

    @Override
    protected void parseCmd(byte[] cmd) {
        LogUtils.e(TAG, "cmd：" + DataUtils.byte2hex(Arrays.copyOf(cmd, cmd.length)));
        fingerPrintCmdParser.parseCmd(cmd, new IIdentifyCallback() {
            @Override
            public void onLeaveFingerTip() {
                iIdentifyCallback.onLeaveFingerTip();
            }

            @Override
            public void onException(BaseTask task, byte exceptionCode) {
                iIdentifyCallback.onException(IdentifyTask.this, exceptionCode);
                // Exceptions other than an empty template store are retried in both modes: the
                // command is resent unless the task was stopped, so the sensor keeps waiting for
                // the next finger.
                if (exceptionCode != CommandFactory.EXCEPTION_FINGERPRINT_TEMPLATE_IS_EMPTY) {
                    if (!isStop) {
                        sendIdentifyCmd();
                    }
                } else {
                    IdentifyTask.this.setStop(true);
                    setClose(true);
                    setReturnValue(-6);
                }
            }

            @Override
            public void onReceivedFingerprintNum(int fingerprintNum) {
                LogUtils.e(TAG, "=======onReceivedFingerprintNum=======");
                iIdentifyCallback.onReceivedFingerprintNum(fingerprintNum);
                LogUtils.e(TAG, "isMultipleIdentify:" + isMultipleIdentify);
                if (!isStop) {
                    if (isMultipleIdentify) {
                        sendIdentifyCmd();
                    } else {
                        IdentifyTask.this.setStop(true);
                        setReturnValue(fingerprintNum);
                    }
                }
            }
        });
    }

    @Override
    public int getReturnValue(LinkedBlockingDeque<byte[]> queue) {
        byte[] cmd = null;
        int index = 0;
        try {
            do {
                // Only the newest frame is taken and the rest are cleared, so older queued frames
                // are dropped; a null after 1.5 s counts as an empty poll.
                cmd = queue.pollLast(1500L, TimeUnit.MILLISECONDS);
                queue.clear();
                if (cmd == null) {
                    index++;
                } else {
                    index = 0;
                }
                // Ends with -2 after more than 100 consecutive empty polls (101 × 1.5 s ≈ 151.5 s
                // of silence), when checkTask rejects this task, or once isParsed is set.
                if (!(index <= 100 && FingerprintManager.getSingleton().checkTask(this) && !isParsed)) {
                    returnValue = -2;
                    break;
                }
            } while (!execute(cmd));
        } catch (Exception e) {
            // Any exception, including an interrupted poll, yields -3.
            returnValue = -3;
        }
        return returnValue;
    }
}
