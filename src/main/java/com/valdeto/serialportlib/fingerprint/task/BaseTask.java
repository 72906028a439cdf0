/*
 * Base for fingerprint-module tasks that reassemble response bytes into packages and hand each
 * complete package to a per-task parseCmd. Bytes arrive either through call(), which reads the
 * input stream until the task stops, or through getReturnValue(queue), which polls a queue and
 * feeds each chunk to execute. decodeData recognises fixed 24-byte command packages and
 * variable-length data packages, checks their two-byte checksums, buffers partial data in temp
 * across calls and recurses on trailing bytes. Subclasses override parseCmd to pass a package to
 * FingerPrintCmdParser with their callback and to set returnValue, which becomes the task's
 * result.
 */
package com.valdeto.serialportlib.fingerprint.task;

import com.valdeto.serialportlib.fingerprint.CommandFactory;
import com.valdeto.serialportlib.fingerprint.FingerPrintCmdParser;
import com.valdeto.serialportlib.fingerprint.FingerprintManager;
import com.valdeto.serialportlib.fingerprint.ITask;
import com.valdeto.serialportlib.utils.DataUtils;
import com.valdeto.serialportlib.utils.LogTool;
import com.valdeto.serialportlib.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public abstract class BaseTask implements Callable<Integer>, ITask {
    private static final String TAG = "BaseTask";
    /**
     * Length of a command response package: a two-byte prefix at 0 and 1, and a checksum of bytes
     * 0–21 stored in bytes 22 and 23.
     */
    static final int PKG_LEN = 24;
    protected byte[] buffer;
    /**
     * Reassembly buffer for bytes that have not yet formed a complete package; tempLen counts how
     * many of its bytes are filled.
     */
    protected byte[] temp = new byte[1024];
    protected InputStream inputStream;
    protected FingerPrintCmdParser fingerPrintCmdParser;
    protected int tempLen;
    /**
     * The task's result; it stays 0 until a subclass callback or a timeout or error path sets it.
     */
    protected int returnValue;
    /**
     * isStop ends the read loops, and isParsed marks that a package has reached parseCmd; isClose
     * is only stored here and reported through isClose().
     */
    boolean isStop;
    boolean isClose;
    boolean isParsed;

    public BaseTask(InputStream inputStream) {
        this.inputStream = inputStream;
        fingerPrintCmdParser = new FingerPrintCmdParser();
    }

    public boolean isStop() {
        return isStop;
    }

    public void setStop(boolean stop) {
        isStop = stop;
    }

    public void setClose(boolean close) {
        isClose = close;
    }

    @Override
    public boolean isClose() {
        return isClose;
    }

    /**
     * 解析得到的命令,处理结果,根据结果设置返回值.
     *
     * @param cmd cmd
     */
    protected void parseCmd(byte[] cmd) {
        // By default, one package finishes the task, so call() leaves its loop and execute reports
        // completion; EnrollFingerprintTask does not call this, so it can wait for several
        // packages.
        isStop = true;
        isParsed = true;
    }

    /**
     * 循环读取输入流并解码数据,直到任务停止
     *
     * @return 返回值,读取异常时为-5
     */
    @Override
    public Integer call() throws Exception {
        // Both arrays are replaced for each run, so any partial bytes left in the old temp are
        // dropped.
        buffer = new byte[1024];
        temp = new byte[1024];
        try {
            // read blocks until data arrives, and isStop is checked only after read returns, so a
            // stop takes effect after the next chunk.
            while (!isStop) {
                int n = inputStream.read(buffer);
                if (n > 0) {
                    LogUtils.e(TAG, "接收到数据：" + n);
                    // Passes the full 1024-byte array with count n; the copies in decodeData use
                    // the array's length, not n.
                    decodeData(buffer, n);
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            return -5;
        }
        return returnValue;
    }

    protected void setReturnValue(int returnValue) {
        this.returnValue = returnValue;
    }


    /**
     * Accepts only arrays of at least 24 bytes that have the response prefix and a matching
     * checksum; the length test runs first, so short arrays are never indexed past their end.
     */
    public boolean isPkg(byte[] data) {
        boolean b = data.length >= PKG_LEN;
        if (b) {
            b = data[0] == CommandFactory.RESPONSE_PKG_PREFIX_L && data[1] == CommandFactory.RESPONSE_PKG_PREFIX_H;
        }
        if (b) {
            byte[] bytes = CommandFactory.getCheckSum(data, PKG_LEN - 2);
            b = bytes[0] == data[PKG_LEN - 2] && bytes[1] == data[PKG_LEN - 1];
        }
        return b;
    }

    /**
     * 判断是否为数据包的前缀
     *
     * @param data data
     * @return true:符合前缀条件
     */
    public boolean isDataPkgPrefix(byte[] data) {
        // The length check keeps arrays shorter than two bytes from being indexed.
        boolean dataPkg = data.length >= 2;
        if (dataPkg) {
            dataPkg = data[0] == CommandFactory.RESPONSE_DATA_PKG_PREFIX_L && data[1] == CommandFactory.RESPONSE_DATA_PKG_PREFIX_H;
        }
        return dataPkg;
    }


    /**
     * Example: a command package that arrives as 10 and then 14 bytes is first stored in temp with
     * tempLen 10. The second chunk is appended to make 24 bytes, and the recursive call on temp
     * finds isPkg true and parses it. Copies use buffer.length, so callers pass an array whose
     * length equals n, as execute does.
     */
    public void decodeData(byte[] buffer, int n) {
        if (n >= PKG_LEN && isPkg(buffer)) {
            // A valid command package replaces whatever was buffered in temp.
            tempLen = 0;
            parseCmd(Arrays.copyOf(buffer, PKG_LEN));
            // Trailing bytes are decoded as a new chunk, so several back-to-back packages in one
            // read are each parsed.
            if (n > PKG_LEN) {
                int len = n - PKG_LEN;
                byte[] remainData = new byte[len];
                System.arraycopy(buffer, PKG_LEN, remainData, 0, remainData.length);
                decodeData(remainData, len);
            }
        } else {
            //不是一个完整的包,或者不是AA55开头的包:下面要处理数据 A5 5A 60 00
            if (tempLen == 0 && isDataPkgPrefix(buffer) && n > 5) {
                // A data package is a 6-byte header with the payload length in bytes 4 and 5, then
                // the payload, then a two-byte checksum, so its total length is 8 + dataLen. For
                // example, dataLen 100 gives 108 bytes, with the checksum in bytes 106 and 107
                // covering bytes 0–105.
                int dataLen = DataUtils._2byteToInt(buffer[4], buffer[5]);
                // The chunk is stored in temp; if the package is still incomplete, it stays
                // buffered with tempLen set, and the method returns to wait for more bytes.
                if (dataLen <= n && buffer.length <= temp.length) {//处理数据包A5 5A
                    System.arraycopy(buffer, 0, temp, 0, buffer.length);
                    tempLen = buffer.length;
                    dataLen = DataUtils._2byteToInt(temp[4], temp[5]);
                    if (dataLen >= 0 && tempLen >= 8 + dataLen) {
                        byte[] bytes = CommandFactory.getCheckSum(temp, 8 + dataLen - 2);
                        if (bytes[0] == temp[8 + dataLen - 2] && bytes[1] == temp[8 + dataLen - 1]) {
                            parseCmd(Arrays.copyOf(temp, 8 + dataLen));
                            if (tempLen > 8 + dataLen) {
                                int len = tempLen - dataLen - 8;
                                byte[] remainData = new byte[len];
                                System.arraycopy(temp, 8 + dataLen, remainData, 0, remainData.length);
                                tempLen = 0;
                                decodeData(remainData, len);
                            } else {
                                tempLen = 0; // 正好一个包，已解析
                            }
                        } else {
                            tempLen = 0; // 校验失败，丢弃该包
                        }
                    }
                    // Returns whether the package was parsed, dropped or left incomplete, so the
                    // append step below does not store this chunk a second time.
                    return;
                }
            }
            // With data already buffered, checks whether temp holds a complete data package; this
            // test looks at temp before the current chunk is appended.
            if (isDataPkgPrefix(temp) && n > 5) {
                int dataLen = DataUtils._2byteToInt(temp[4], temp[5]);
                if (dataLen >= 0 && dataLen + 8 <= tempLen) {//处理数据包A5 5A
                    dataLen = DataUtils._2byteToInt(temp[4], temp[5]);
                    byte[] bytes = CommandFactory.getCheckSum(temp, 8 + dataLen - 2);
                    if (bytes[0] == temp[8 + dataLen - 2] && bytes[1] == temp[8 + dataLen - 1]) {
                        parseCmd(Arrays.copyOf(temp, 8 + dataLen));
                        if (tempLen > 8 + dataLen) {
                            int len = tempLen - dataLen - 8;
                            byte[] remainData = new byte[len];
                            System.arraycopy(temp, 8 + dataLen, remainData, 0, remainData.length);
                            tempLen = 0;
                            decodeData(remainData, len);
                        } else {
                            tempLen = 0; // 正好一个包，已解析
                        }
                    } else {
                        tempLen = 0; // 校验失败，丢弃该包
                    }
                    return;
                }
            }
            // The final recursive call passes temp itself, which makes this test true and stops
            // the recursion when nothing more completes.
            if (!Arrays.equals(temp, buffer)) {//如果两次数组相等,说明数据无变化,无需解析！！,否则会栈溢出！！
                // A chunk larger than temp cannot be buffered, so everything buffered is dropped.
                if (buffer.length > temp.length) {
                    tempLen = 0;
                    return;
                }
                // Overflow restarts buffering at index 0, and the earlier partial bytes are lost.
                if (tempLen + buffer.length > temp.length) {
                    tempLen = 0;
                }
                System.arraycopy(buffer, 0, temp, tempLen, buffer.length);
                tempLen += buffer.length;
                // Re-runs decoding on the combined bytes, so a package completed by this chunk is
                // found by the checks above.
                decodeData(temp, tempLen);
            }

        }
    }


    /**
     * 执行任务
     *
     * @param dataTemp 数据
     * @return true:结束
     */
    public boolean execute(byte[] dataTemp) {
        // A null chunk means the poll timed out, so only the completion check runs.
        if (dataTemp != null) {
            LogTool.d("接收到数据1：" + dataTemp.length);
            decodeData(dataTemp, dataTemp.length);
        }
        // The task is finished when checkTask(this) returns false, a package has been parsed, or
        // the task was stopped.
        return !FingerprintManager.getSingleton().checkTask(this) || isParsed || isStop;
    }


    public int getReturnValue() {
        return returnValue;
    }

    /**
     * 接收数据,每次等待400ms,连续20次没有数据视为超时
     *
     * @return 返回值,超时为-2,异常为-3
     */
    public int getReturnValue(LinkedBlockingDeque<byte[]> queue) {
        // i counts consecutive empty polls, and any data resets it, so 21 empty polls in a row
        // (about 8.4 s) end with -2.
        int i = 0;
        boolean executeResult;
        do {
            try {
                byte[] dataTemp = queue.poll(400L, TimeUnit.MILLISECONDS);
                if (dataTemp == null) {
                    i++;
                } else {
                    i = 0;
                }
                // isParsed is tested before execute, so a task that has already parsed a package
                // returns -2 at once instead of waiting.
                if (i > 20 || !FingerprintManager.getSingleton().checkTask(this) || isParsed) {
                    returnValue = -2;
                    return -2;
                }
                // The loop ends once execute reports completion, and the method returns whatever
                // parseCmd stored in returnValue.
                executeResult = execute(dataTemp);
            } catch (Exception e) {
                returnValue = -3;
                return -3;
            }
        } while (!executeResult);
        return returnValue;
    }
}
