/*
 * Reassembles RFID frames from raw serial bytes and turns valid ones into card serial numbers for
 * listeners. parseCmd keeps a partial frame in cmd across calls, opening it at a 0x7F byte and
 * ending it at the next 0x7F. decodeCmd then removes the 0x7E escapes, and getCode accepts the
 * frame only if its two 4-byte copies of the number match. All state is shared between calls, so
 * the public methods are synchronized, and listeners run while the parser's lock is held.
 */
package com.valdeto.serialportlib.rfid;

import com.valdeto.serialportlib.utils.DataUtils;
import com.valdeto.serialportlib.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RfidCmdParser {
    private static final String TAG = "RfidCmdParser";
    /**
     * 指令前后缀,7Fh
     */
    private final byte PREFIX_OR_SUFFIX = (byte) 0x7F;
    /**
     * Upper bound on a raw frame, counting the opening delimiter and escape bytes; longer input is
     * dropped.
     */
    private final byte CMD_MAX_LEN = 18;
    /**
     * 完整指令字节数组
     */
    private byte[] cmd = new byte[CMD_MAX_LEN];
    /**
     * 指令开始字符数组下标
     */
    private int cmdStartIndex;

    /**
     * 读卡器扫描成功回调接口列表
     */
    private List<OnSerialNumberReceiveListener> onSerialNumberReceiveListenerList = new ArrayList<>();

    public synchronized void addSerialNumberReceiveListener(OnSerialNumberReceiveListener onSerialNumberReceiveListener) {
        onSerialNumberReceiveListenerList.add(onSerialNumberReceiveListener);
    }

    public synchronized void removeSerialNumgerReceiveListener(OnSerialNumberReceiveListener onSerialNumberReceiveListener) {
        onSerialNumberReceiveListenerList.remove(onSerialNumberReceiveListener);
    }

    public synchronized void removeAllListener() {
        onSerialNumberReceiveListenerList.clear();
    }

    public synchronized void parseCmd(byte[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            // A 0x7F opens a frame only when none is open; bytes before it are ignored.
            if (buffer[i] == PREFIX_OR_SUFFIX && cmd[0] != PREFIX_OR_SUFFIX) {//指令起始字符
                cmd[0] = buffer[i];
                cmdStartIndex = 1;
            } else if (cmd[0] == PREFIX_OR_SUFFIX) {//有效命令字
                cmd[cmdStartIndex] = buffer[i];
                // The closing 0x7F is stored at cmdStartIndex without advancing it, so decodeCmd
                // reads only the opening delimiter and the data bytes before it.
                if (buffer[i] == PREFIX_OR_SUFFIX && cmd[0] == PREFIX_OR_SUFFIX) {//解析命令
                    decodeCmd();
                } else {
                    cmdStartIndex++;
                    // 超长指令丢弃
                    if (cmdStartIndex >= CMD_MAX_LEN) {
                        // Clearing cmd[0] closes the frame entirely, so the next 0x7F starts a
                        // fresh one.
                        Arrays.fill(cmd, (byte) 0);
                        cmdStartIndex = 0;
                    }
                }
            }
        }
    }

    /**
     * 解析指令
     */
    private boolean decodeCmd() {
        // State is left unchanged, so the second 0x7F acts as the opening delimiter of the next
        // frame.
        if (cmdStartIndex == 1) {//7F 7F:丢弃的指令结尾后紧跟下一条指令的开头,不是空指令
            return false;
        }
        LogUtils.e(TAG, "decodeCmd:" + DataUtils.byte2hex(cmd).toString());
        // Ten bytes: the opening delimiter, 8 number bytes and 1 trailing byte. For example, 7F
        // d1..d9 7F gives cmdStartIndex 10, newCmd[0]=7F, newCmd[1..8]=d1..d8 and newCmd[9]=d9.
        byte[] newCmd = new byte[CMD_MAX_LEN - 8];
        int index = 0;
        int newCmdIndex = 0;
        while (index < cmdStartIndex) {
            // The opening delimiter and the last data byte are copied without unescaping.
            if (index == 0 || index == cmdStartIndex - 1) {
                newCmd[newCmdIndex] = cmd[index];
            }
            //剩余有效字节
            if (index > 0 && index < cmdStartIndex - 1) {
                // 7E 5E decodes to 7F and 7E 5D to 7E, each pair giving one output byte; any other
                // second byte leaves a zero in that slot.
                if (cmd[index] == (byte) 0x7E) {
                    index++;
                    if (cmd[index] == (byte) 0x5E) {
                        newCmd[newCmdIndex] = PREFIX_OR_SUFFIX;
                    } else if (cmd[index] == (byte) 0x5D) {
                        newCmd[newCmdIndex] = (byte) 0x7E;
                    }
                } else {
                    newCmd[newCmdIndex] = cmd[index];
                }
            }
            index++;
            newCmdIndex++;
            // Content longer than 10 bytes after unescaping is discarded, and the closing 0x7F is
            // kept as the opener of a new frame.
            if (newCmdIndex >= newCmd.length && index < cmdStartIndex) {
                Arrays.fill(cmd, (byte) 0);
                cmd[0] = PREFIX_OR_SUFFIX;
                cmdStartIndex = 1;
                return false;
            }
        }
        String serialNumber = getCode(newCmd);
        if (serialNumber == null) {
            // A frame whose two number copies differ is dropped the same way, with its closing
            // delimiter reused as the next opener.
            Arrays.fill(cmd, (byte) 0);
            cmd[0] = PREFIX_OR_SUFFIX;
            cmdStartIndex = 1;
            return false;
        }
        // After a valid frame the state is fully cleared, so its closing 0x7F is not reused as an
        // opener.
        Arrays.fill(cmd, (byte) 0);
        cmdStartIndex = 0;
        for (OnSerialNumberReceiveListener onSerialNumberReceiveListener : onSerialNumberReceiveListenerList) {
            onSerialNumberReceiveListener.onSerialNumberReceive(serialNumber);
        }
        return true;
    }

    /**
     * 校验指令
     */
    private String getCode(byte[] cmd) {
        // Compares cmd[1..4] with cmd[5..8]. For 7F 12 34 56 78 12 34 56 78 xx it returns the
        // byte2hex text of 12 34 56 78; any mismatch returns null.
        LogUtils.e(TAG, "isDataCorrect:" + DataUtils.byte2hex(cmd).toString());
        byte[] serialNumber0 = new byte[4];
        byte[] serialNumber1 = new byte[4];
        for (int i = 0; i < cmd.length; i++) {
            if (i > 0 && i < 5) {
                serialNumber0[i - 1] = cmd[i];
            }
            if (i >= 5 && i < 9) {
                serialNumber1[i - 5] = cmd[i];
            }
        }
        String serialNumber0Str = DataUtils.byte2hex(serialNumber0).toString();
        String serialNumber1Str = DataUtils.byte2hex(serialNumber1).toString();
        LogUtils.e(TAG, serialNumber0Str);
        LogUtils.e(TAG, serialNumber1Str);
        if (serialNumber0Str.equals(serialNumber1Str)) {
            return serialNumber0Str;
        }
        return null;
    }
}
