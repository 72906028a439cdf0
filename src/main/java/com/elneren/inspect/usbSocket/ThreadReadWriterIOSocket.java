/*
 * Serves one connected peer over a socket. run reads framed messages in a loop and hands each
 * reply to a UsbMessageCallback on the main thread, while the UsbSocketHandler methods build
 * outgoing frames and queue them on a single writer thread. Every frame is a brace-delimited
 * header holding cmd, para, size, count and index, followed by size bytes of payload. run must
 * have opened the streams before any send method's queued task runs, because those tasks write to
 * the out field it assigns. Reading happens on the thread running run and writing on the writer
 * thread, both over the same socket.
 */
package com.elneren.inspect.usbSocket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elneren.inspect.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ThreadReadWriterIOSocket implements Runnable, UsbSocketHandler {

    private Context context;
    private Socket client;
    private BufferedInputStream in;
    private BufferedOutputStream out;
    private UsbMessageCallback messageCallback;
    /**
     * Bound to the main looper so callback methods run on the UI thread rather than on the socket
     * reading thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 所有写出按提交顺序在同一个线程里逐条完成，帧之间不会交错；空闲时线程结束
    private final ExecutorService writer = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());


    /**
     * Only stores the socket, context and callback; the streams are opened later in run. The
     * patrol list holds four command names (one start, two patrol, one end), so PatrolRecordCount
     * becomes 4 and TempRecordCount becomes 2.
     */
    ThreadReadWriterIOSocket(Context mcontext, Socket client, UsbMessageCallback callback) {
        this.client = client;
        this.context = mcontext;
        this.messageCallback = callback;

        lstPatrolRecord = new ArrayList<>();
        lstPatrolRecord.add("SaveStartRecord");
        lstPatrolRecord.add("SavePatrolRecord");
        lstPatrolRecord.add("SavePatrolRecord");
        lstPatrolRecord.add("SaveEndRecord");

        PatrolRecordCount = lstPatrolRecord.size();

        lstTempRecord = new ArrayList<>();
        lstTempRecord.add("SaveTempRecord");
        lstTempRecord.add("SaveTempRecord");

        TempRecordCount = lstTempRecord.size();
    }

    /**
     * Field initializers run before the constructor body whatever their position in the class, so
     * these zeros do not overwrite the sizes set in the constructor.
     */
    private int PatrolRecordCount = 0;
    private int TempRecordCount = 0;
    private List lstPatrolRecord;
    private List lstTempRecord;

    @Override
    public void run() {
        Log.d(ProxyService.TAG, Thread.currentThread().getName() + "---->客户端已连接");
        try {

            String msg = "";

            out = new BufferedOutputStream(client.getOutputStream());
            in = new BufferedInputStream(client.getInputStream());
            // Set true here so the loop below can run; clearing ProxyService.ioThreadFlag from
            // elsewhere ends the loop at its next condition check.
            ProxyService.ioThreadFlag = true;

            while (ProxyService.ioThreadFlag && client.isConnected()) {
                Thread.sleep(200);
                try {
                    // Blocks until data arrives; a zero-byte read yields an empty cmd, which falls
                    // to the default branch and is answered with an Error frame.
                    ResultData data = ReadDataFromSocket(in);
                    Log.d(ProxyService.TAG, data.data);
                    switch (data.cmd) {

                        case "Ready": // 平板端准备就绪
                            // Each iteration makes a fresh ResultData, so the posted lambda keeps
                            // this frame's values even if the next frame arrives before the main
                            // thread runs it.
                            mainHandler.post(() -> messageCallback.onReady());
                            break;

                        case "UserInfo_Result": // 上传用户信息
                            mainHandler.post(() -> messageCallback.onSendUserInfoSuccess());
                            break;

                        case "SavePatrolRecord_Result": // 保存巡检、点检记录
                            mainHandler.post(() -> messageCallback.onSavePatrolRecordSuccess(data.data));
                            break;

                        case "SaveTempRecord_Result": // 保存临时检查记录
                            mainHandler.post(() -> messageCallback.onSaveTempRecordSuccess(data.data));
                            break;

                        case "SyncUsers_Result": // 保存同步用户
                            mainHandler.post(() -> messageCallback.onSyncUsersSuccess(data.data));
                            break;

                        case "SaveFile_Result": // 文件上传
                            mainHandler.post(() -> messageCallback.onSaveFileSuccess(data.data));
                            break;

                        case "SyncUsers_Complete": // 同步完成
                            mainHandler.post(() -> messageCallback.onSyncUsersComplete());
                            break;


                        // Acknowledged without notifying the callback.
                        case "SyncComplete_Result": // 同步完成
                            break;

                        default:
                            // Unknown commands are answered with an Error frame naming the
                            // command, e.g. cmd Foo gives the payload 无效的指令：Foo.
                            msg = GetCMD("Error", "无效的指令：" + data.cmd, 1, 1);
                            Write(msg);
                    }
                } catch (EOFException | SocketException e) {
                    break; // 平板端已断开
                } catch (Exception e) {
                    msg = GetCMD("Error", e.getMessage(), 1, 1);
                    Write(msg);
                }
            }

            // Streams are closed only after a normal loop exit; the finally block still closes the
            // socket in every case.
            out.close();
            in.close();
        } catch (Exception ex) {
            Log.d(ProxyService.TAG, Thread.currentThread().getName() + "---->读错写误(2)");
            ex.printStackTrace();
        } finally {
            try {
                if (client != null) {
                    Log.d(ProxyService.TAG, Thread.currentThread().getName() + "---->客户端已关闭");
                    client.close();
                }
            } catch (IOException e) {
                Log.e(ProxyService.TAG, Thread.currentThread().getName() + "---->读错写误(3)");
                e.printStackTrace();
            }
        }

    }

    @Override
    public void saveStartRecord(String message, int count, int index) throws IOException {
        String msg = GetCMD("SaveStartRecord", message, count, index);
        Write(msg);
    }

    @Override
    public void savePatrolRecord(String message, int count, int index) throws IOException {
        String msg = GetCMD("SavePatrolRecord", message, count, index);
        Write(msg);
    }

    @Override
    public void saveFile(int route_id, String type, String filePath) throws IOException {
        UploadFile(route_id, type, filePath, 1, 1);
    }

    @Override
    public void saveEndRecord(String message, int count, int index) throws IOException {
        LogUtil.e(getClass().getSimpleName() + " : " + "saveEndRecord");
        String msg = GetCMD("SaveEndRecord", message, count, index);
        Write(msg);
    }

    @Override
    public void saveTempRecord(String message, int count, int index) throws IOException {
        String msg = GetCMD("SaveTempRecord", message, count, index);
        Write(msg);
    }

    @Override
    public void syncUsers(String message) throws IOException {
        // The name is inserted as-is into a {"userName":...} JSON payload.
        String msg = GetCMD("SyncUsers", "{\"userName\":\"" + message + "\"}", 1, 1);
        Write(msg);
    }

    @Override
    public void syncComplete() throws IOException {
        String msg = GetCMD("SyncComplete", "结束", 1, 1);
        Write(msg);
    }

    @Override
    public void syncError(String errInfo) throws IOException {
        String msg = GetCMD("Error", errInfo, 1, 1);
        Write(msg);
    }

    @Override
    public void sendUserInfo(String jsonStr) throws IOException {
        String msg = GetCMD("UserInfo", jsonStr, 1, 1);
        Write(msg);
    }

    @Override
    public void syncUsersNext() throws IOException {
        String msg = GetCMD("SyncUsers_Next", "ok", 1, 1);
        Write(msg);
    }

    /**
     * Sends the same SyncComplete frame as syncComplete.
     */
    private void SaveUsers(String message) throws IOException {
        String msg = GetCMD("SyncComplete", "结束", 1, 1);
        Write(msg);
    }

    /**
     * @param Cmd     "SyncStart":开始同步,"SyncComplete":同步完成,"Error":错误
     * @param Para    参数
     * @param Payload 数据内容
     * @param Size    数据内容长度
     * @param Count   递归总数
     * @param Index   递归位置
     */
    private String GetCMD(String Cmd, String Para, String Payload, long Size, int Count, int Index) {
        // Example: GetCMD("SyncUsers_Next", "ok", 1, 1) yields
        // {'cmd':'SyncUsers_Next','para':'','size':2,'count':1,'index':1}ok, with the payload
        // appended directly after the closing brace.
        return "{'cmd':'" + Cmd + "','para':'" + Para + "','size':" + Size + ",'count':" + Count + ",'index':" + Index + "}" + Payload;
    }

    private String GetCMD(String Cmd, String Payload, int Count, int Index) {
        // size is the UTF-8 byte count, not the character count: "结束" is 2 characters but 6 bytes,
        // so the reader knows exactly how many bytes follow the header.
        return GetCMD(Cmd, "", Payload, getRealLength(Payload), Count, Index);
    }

    /**
     * 写数据
     */
    private void Write(String msg) {
        LogUtil.e(getClass().getSimpleName() + " : " + "Write");
        // Queued rather than written inline, so callers on any thread do not block on the socket
        // and frames leave in call order; write failures are only logged on the writer thread.
        writer.execute(() -> {
            try {
                Log.d(ProxyService.TAG, Thread.currentThread().getName() + "---->准备发送数据：" + msg);
                out.write(msg.getBytes());
                out.flush();
            } catch (IOException e) {
                LogUtil.e(getClass().getSimpleName() + " : " + "Write" + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    private void UploadFile(int route_id, String type, String path, int recursionCount, int recursionIndex) throws IOException {
        final String filePath = path;

        // Runs on the same writer thread as Write, so the header and the whole file body go out
        // back to back with no other frame between them.
        writer.execute(new Runnable() {

            @Override
            public void run() {
                FileInputStream fs = null;
                try {
                    Log.d(ProxyService.TAG, filePath);
                    File file = new File(filePath);
                    // A missing file sends nothing and reports no error.
                    if (file.exists()) {
                        fs = new FileInputStream(file);
                        byte[] buf = new byte[1024 * 32];

                        //上传文件
                        int fileLen = 0;

                        //传递参数
                        String ext = filePath.substring(filePath.lastIndexOf("."));
                        // Example: path /a/b.jpg, route_id 7, type x gives para .jpg,7,x.
                        String para = ext + "," + route_id + "," + type;

                        long fileLength = file.length();
                        String cmdName = "";
                        String Cmd = "";

                        // The test is on the text from the last dot: .jpg, .JPG, .png or .PNG give
                        // SaveImage; anything else, e.g. .mp4, gives SaveVideo.
                        if (ext.endsWith("jpg") || ext.endsWith("JPG") || ext.endsWith("png") || ext.endsWith("PNG")) {
                            cmdName = "SaveImage";
                        } else {
                            cmdName = "SaveVideo";
                        }

                        // The header's payload is empty and its size is the file length, so the
                        // peer reads exactly that many raw bytes after the header.
                        Cmd = GetCMD(cmdName, para, "", fileLength, 1, 1);
                        Log.d(ProxyService.TAG, Thread.currentThread().getName() + "---->准备发送数据：" + Cmd);

                        out.write(Cmd.getBytes());

                        // Copies in 32 KiB chunks until read reports end of file.
                        while ((fileLen = fs.read(buf, 0, buf.length)) > 0) {
                            out.write(buf, 0, fileLen);
                        }

                        out.flush();
                        fs.close();

                    }


                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closes the stream even when a write fails midway; closing again after the
                    // normal close has no effect.
                    IOUtils.closeQuietly(fs);
                }

            }
        });
    }

    //UTF-8获取真实的字节数
    public static int getRealLength(String str) {
        int len = 0;
        try {
            // Java platforms are required to support UTF-8, so the 0 fallback is not expected in
            // practice.
            len = str.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            return 0;
        }
        return len;
    }

    private void UploadImageFile() {

    }

    private void UploadRecordFile() {

    }

    private void WriteFile(BufferedOutputStream out, String msg) {

        // Same queuing as Write but on the given stream, with write errors silently dropped.
        writer.execute(() -> {
            try {
                Log.d(ProxyService.TAG, Thread.currentThread().getName() + "---->准备发送数据：" + msg);
                out.write(msg.getBytes());
                out.flush();
            } catch (IOException ignored) {
            }
        });
    }

    /**
     * 合并byte[]数组 （不改变原数组）
     *
     * @return 合并后的数组
     */
    private byte[] AppendBytes(byte[] byte_1, byte[] byte_2) {
        // The result holds byte_2 first, then byte_1: for byte_1 {1,2} and byte_2 {3}, byte_3 is
        // {3,1,2}.
        byte[] byte_3 = new byte[byte_1.length + byte_2.length];
        System.arraycopy(byte_2, 0, byte_3, 0, byte_2.length);
        System.arraycopy(byte_1, 0, byte_3, byte_2.length, byte_1.length);
        return byte_3;
    }

    /**
     * 去掉开始和结尾一个字节
     */
    private byte[] Byte_Trim(byte[] src) {
        // src must hold at least two bytes, otherwise the array size is negative and this throws.
        byte[] b2 = new byte[src.length - 2];

        System.arraycopy(src, 1, b2, 0, src.length - 2);
        return b2;
    }

    /**
     * 去掉开始字节
     */
    private byte[] Byte_Ltrim(byte[] src) {
        // src must hold at least one byte.
        byte[] b2 = new byte[src.length - 1];

        System.arraycopy(src, 1, b2, 0, src.length - 1);
        return b2;
    }

    /**
     * 去掉结尾字节
     */
    private byte[] Byte_Rtrim(byte[] src) {
        byte[] b2 = new byte[src.length - 1];

        System.arraycopy(src, 0, b2, 0, src.length - 1);
        return b2;
    }

    /**
     * One read into buf supplies the length prefix, converted by MyUtil.bytesToInt; the length is
     * acknowledged, exactly that many bytes are read, then a final ack is sent. Returns null if
     * any step throws, including a negative length.
     */
    public static byte[] receiveFileFromSocket(InputStream input, OutputStream output, byte[] buf, byte[] fileBytes) {
        byte[] receivedBytes = null;

        try {

            //1、读取发送过来的文件长度
            input.read(buf);
            int bytefilelength = MyUtil.bytesToInt(buf);
            if (bytefilelength < 0) {
                throw new IOException("invalid file length: " + bytefilelength);
            }

            output.write(("read file length ok:" + bytefilelength).getBytes("utf-8"));
            output.flush();

            //2、读取文件
            ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(bytefilelength, 8 * 1024));
            byte[] chunk = new byte[8 * 1024];
            int onceReadLength = 0;
            int sumreadedlength = 0;

            // Each read asks for at most the remaining byte count, so bytes after the file stay in
            // the stream: 20000 bytes gives reads of up to 8192, 8192 and 3616. A length of 0 asks
            // for 0 bytes, gets 0 and returns an empty array.
            while ((onceReadLength = input.read(chunk, 0, Math.min(chunk.length, bytefilelength - sumreadedlength))) > 0) {
                received.write(chunk, 0, onceReadLength);
                sumreadedlength = sumreadedlength + onceReadLength;

                if (sumreadedlength == bytefilelength) {
                    //两边长度相等时，后面无数据可读，再次读取，就堵塞了，所以需要在此处跳出循环
                    break;
                }
            }
            receivedBytes = received.toByteArray();
            Log.d(ProxyService.TAG, Thread.currentThread().getName() + "---->read file OK:file size=" + bytefilelength);
            output.write(("read file ok").getBytes("utf-8"));
            output.flush();

        } catch (Exception e) {
            Log.d(ProxyService.TAG, Thread.currentThread().getName() + "---->接收文件错误");
            e.printStackTrace();
        }
        return receivedBytes;
    }

    /**
     * Reads one frame: the header from the first read, then payload bytes until size is reached,
     * decoded as UTF-8 into ResultData.data. Every exception is logged and rethrown.
     */
    public ResultData ReadDataFromSocket(InputStream in) throws Exception {
        int lenth = 8 * 1024;
        byte[] buff = new byte[lenth];

        String header = "";
        ResultData result = new ResultData();

        try {

            // This single read of up to 8 KiB must contain the whole header.
            int actualLenth = in.read(buff, 0, lenth);
            if (actualLenth < 0) {
                throw new EOFException("平板端已断开");
            }

            if (actualLenth > 0) {

                // The first '{' and first '}' bound the header, so header values must not contain
                // '}'.
                String fileHeader = new String(buff, 0, lenth, "UTF-8");
                int fileStartIdx = fileHeader.indexOf('{');
                int fileEndIdx = fileHeader.indexOf('}') + 1;

                header = fileHeader.substring(fileStartIdx, fileEndIdx);
                Log.d(ProxyService.TAG, "包头：" + header);
                // org.json accepts the single-quoted keys and values that GetCMD produces.
                JSONObject obj = new JSONObject(header);

                result.cmd = obj.getString("cmd");
                int fileSize = obj.getInt("size");
                if (fileSize < 0) {
                    throw new IOException("invalid size: " + fileSize);
                }

                ByteArrayOutputStream fileByte = new ByteArrayOutputStream(Math.min(fileSize, lenth));

                int totalLength = 0;
                // Payload bytes that arrived with the header are used first, capped at size: a
                // header ending at 40 with 100 bytes read and size 200 takes 60 here, and the loop
                // reads the other 140.
                int alreadyReadLength = Math.min(actualLenth - fileEndIdx, fileSize);
                fileByte.write(buff, fileEndIdx, alreadyReadLength);

                totalLength += alreadyReadLength;

                while (totalLength < fileSize) {

                    byte[] _result = new byte[8 * 1024];

                    int actualLength = in.read(_result, 0, 8 * 1024);
                    if (actualLength < 0) {
                        throw new EOFException("数据未收完，平板端已断开");
                    }

                    if (actualLength > 0) {
                        // Bytes past size are not kept.
                        int useLength = Math.min(actualLength, fileSize - totalLength);
                        fileByte.write(_result, 0, useLength);
                        totalLength += useLength;
                    }

                    Thread.sleep(20);
                }

                result.data = fileByte.toString("UTF-8");

            }

        } catch (Exception e) {
            Log.d(ProxyService.TAG, Thread.currentThread().getName() + "---->读取数据错误");
            e.printStackTrace();
            // Rethrown so run can tell a disconnect (EOFException) from other failures.
            throw e;
        }

        return result;
    }

    // 接收的数据类
    class ResultData {
        public String cmd = "";
        public String data = "";
    }

}
