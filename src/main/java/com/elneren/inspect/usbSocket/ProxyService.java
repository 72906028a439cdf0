/*
 * Runs a loopback TCP server on port 10086 and relays between a connected client and an in-app
 * listener. onCreate starts a background thread that accepts connections. Each connection gets a
 * ThreadReadWriterIOSocket on its own thread, and the service keeps only the most recent one.
 * Outgoing save, sync and user-info calls from the app go to that socket object. Its events come
 * back through the UsbMessageCallback methods and pass to the callback set via
 * setUsbMessageCallback, which a bound component reaches through the Binder.
 */
package com.elneren.inspect.usbSocket;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elneren.inspect.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ProxyService extends Service implements UsbMessageCallback, UsbSocketHandler {
    public static final String TAG = "UsbSocket";

    public static Boolean mainThreadFlag;

    /**
     * Both flags start true when the class loads and are cleared together in onDestroy.
     */
    public static Boolean ioThreadFlag = mainThreadFlag = true;

    /**
     * Created by the listening thread and closed from onDestroy; closing it is what ends the
     * accept loop.
     */
    ServerSocket serverSocket = null;

    final int SERVER_PORT = 10086;

    File testFile;

    private Socket client;

    /**
     * Overwritten on every accepted connection, so all forwarding methods below talk only to the
     * newest client; null until the first connection arrives.
     */
    private ThreadReadWriterIOSocket threadReadWriterIOSocket;

    /**
     * Local binder that hands callers this service instance, so a bound component can register a
     * UsbMessageCallback and call the handler methods directly.
     */
    public class Binder extends android.os.Binder {

        public ProxyService getService() {
            return ProxyService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "  onBind");
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, Thread.currentThread().getName() + "---->" + "创建服务");
        // Listening runs on its own thread because accept blocks and onCreate runs on the main
        // thread.
        new Thread() {
            @Override
            public void run() {
                doListen();
            }
        }.start();

    }

    /**
     * Listener for events from the socket side; it may stay null, in which case each event is
     * dropped after any logging.
     */
    private UsbMessageCallback messageCallback;

    public void setUsbMessageCallback(UsbMessageCallback messageCallback) {
        this.messageCallback = messageCallback;
    }

    private void doListen() {
        Log.d(TAG, Thread.currentThread().getName() + "---->" + "创建Socket");
        serverSocket = null;
        try {
            // Binds to the loopback address only, with a backlog of 50 pending connections, so
            // only connections to the device's loopback interface are accepted.
            serverSocket = new ServerSocket(SERVER_PORT, 50, InetAddress.getLoopbackAddress());
            do {
                Log.d(TAG, Thread.currentThread().getName() + "---->" + "侦听中...");
                // Blocks until a client connects; when onDestroy closes the server socket, this
                // throws and the catch below ends the thread.
                client = serverSocket.accept();
                // Sets a 32 KiB receive buffer (1024 * 32 = 32768 bytes) on each client.
                client.setReceiveBufferSize(1024 * 32);
                // This service is passed twice because it implements both UsbMessageCallback and
                // UsbSocketHandler.
                threadReadWriterIOSocket = new ThreadReadWriterIOSocket(this, client, this);
                new Thread(threadReadWriterIOSocket).start();
            }
            while (!serverSocket.isClosed());
        } catch (IOException e) {
            Log.d(TAG, Thread.currentThread().getName() + "---->" + "创建Socket失败");
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears both static flags before closing the server socket.
        ioThreadFlag = mainThreadFlag = false;
        try {
            Log.d(TAG, Thread.currentThread().getName() + "---->" + "关闭服务");
            if (this.serverSocket != null) {
                this.serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, Thread.currentThread().getName() + "---->" + "服务销毁");
    }

    /**
     * Events are relayed to messageCallback when one is set; these methods run on whichever thread
     * calls them, with no hand-off to the main thread.
     */
    @Override
    public void onReady() {
        LogUtil.e(getClass().getSimpleName() + " : onReady");
        if (messageCallback != null) {
            messageCallback.onReady();
        }
    }

    @Override
    public void onSendUserInfoSuccess() {
        if (messageCallback != null) {
            messageCallback.onSendUserInfoSuccess();
        }
    }

    @Override
    public void onSavePatrolRecordSuccess(String recordId) {
        LogUtil.e(getClass().getSimpleName() + " : onSavePatrolRecordSuccess");
        if (messageCallback != null) {
            messageCallback.onSavePatrolRecordSuccess(recordId);
        }
    }

    @Override
    public void onSaveFileSuccess(String fileType) {
        LogUtil.e(getClass().getSimpleName() + " : onSaveFileSuccess");
        if (messageCallback != null) {
            messageCallback.onSaveFileSuccess(fileType);
        }
    }

    @Override
    public void onSaveTempRecordSuccess(String defectId) {
        LogUtil.e(getClass().getSimpleName() + " : onSaveTempRecordSuccess");
        if (messageCallback != null) {
            messageCallback.onSaveTempRecordSuccess(defectId);
        }
    }

    @Override
    public void onSyncUsersSuccess(String userImg) {
        LogUtil.e(getClass().getSimpleName() + " : onSyncUsersSuccess");
        if (messageCallback != null) {
            messageCallback.onSyncUsersSuccess(userImg);
        }
    }

    @Override
    public void onSyncUsersComplete() {
        LogUtil.e(getClass().getSimpleName() + " : onSyncUsersSuccess");
        if (messageCallback != null) {
            messageCallback.onSyncUsersComplete();
        }
    }


    /**
     * Each outgoing call is forwarded to the current socket handler and is silently skipped when
     * no client has connected yet; an IOException from the write propagates to the caller.
     */
    @Override
    public void saveStartRecord(String record, int routeConfigId, int isPatrolRecord) throws IOException {
        LogUtil.e(getClass().getSimpleName() + " : saveStartRecord");
        if (threadReadWriterIOSocket != null) {
            LogUtil.e(getClass().getSimpleName() + " : saveStartRecord2");
            threadReadWriterIOSocket.saveStartRecord(record, routeConfigId, isPatrolRecord);
        }
    }

    @Override
    public void savePatrolRecord(String recordId, int defectCount, int photoCount) throws IOException {
        LogUtil.e(getClass().getSimpleName() + " : savePatrolRecord");
        if (threadReadWriterIOSocket != null) {
            LogUtil.e(getClass().getSimpleName() + " : savePatrolRecord2");
            threadReadWriterIOSocket.savePatrolRecord(recordId, defectCount, photoCount);
        }
    }

    @Override
    public void saveFile(int type, String path, String defectId) throws IOException {
        LogUtil.e(getClass().getSimpleName() + " : saveEndRecord");
        if (threadReadWriterIOSocket != null) {
            LogUtil.e(getClass().getSimpleName() + " : saveEndRecord2");

            threadReadWriterIOSocket.saveFile(type, path, defectId);
        }
    }

    @Override
    public void saveEndRecord(String recordId, int defectCount, int photoCount) throws IOException {
        LogUtil.e(getClass().getSimpleName() + " : saveEndRecord");
        if (threadReadWriterIOSocket != null) {
            LogUtil.e(getClass().getSimpleName() + " : saveEndRecord2");
            threadReadWriterIOSocket.saveEndRecord(recordId, defectCount, photoCount);
        }
    }

    @Override
    public void saveTempRecord(String record, int routeConfigId, int isPatrolRecord) throws IOException {
        LogUtil.e(getClass().getSimpleName() + " : saveTempRecord");
        if (threadReadWriterIOSocket != null) {
            LogUtil.e(getClass().getSimpleName() + " : saveTempRecord2");
            threadReadWriterIOSocket.saveTempRecord(record, routeConfigId, isPatrolRecord);
        }
    }

    @Override
    public void syncUsers(String record) throws IOException {
        LogUtil.e(getClass().getSimpleName() + " : syncUsers");
        if (threadReadWriterIOSocket != null) {
            LogUtil.e(getClass().getSimpleName() + " : syncUsers2");
            threadReadWriterIOSocket.syncUsers(record);
        }
    }

    /**
     * syncComplete, syncError, sendUserInfo and syncUsersNext follow the same forward-or-skip
     * rule.
     */
    @Override
    public void syncComplete() throws IOException {
        if (threadReadWriterIOSocket != null) {
            LogUtil.e(getClass().getSimpleName() + " : syncComplete");
            threadReadWriterIOSocket.syncComplete();
        }
    }

    @Override
    public void syncError(String message) throws IOException {
        if (threadReadWriterIOSocket != null) {
            LogUtil.e(getClass().getSimpleName() + " : syncError");
            threadReadWriterIOSocket.syncError(message);
        }
    }

    @Override
    public void sendUserInfo(String record) throws IOException {
        if (threadReadWriterIOSocket != null) {
            LogUtil.e(getClass().getSimpleName() + " : sendUserInfo");
            threadReadWriterIOSocket.sendUserInfo(record);
        }
    }

    @Override
    public void syncUsersNext() throws IOException {
        if (threadReadWriterIOSocket != null) {
            LogUtil.e(getClass().getSimpleName() + " : sendUserInfo");
            threadReadWriterIOSocket.syncUsersNext();
        }
    }
}
