/*
 * Main-thread notifications that ThreadReadWriterIOSocket.run posts when the peer answers a
 * matching command.
 */
package com.elneren.inspect.usbSocket;

public interface UsbMessageCallback {
    void onReady(); //平板端准备就绪
    void onSendUserInfoSuccess();
    void onSavePatrolRecordSuccess(String data);
    void onSaveTempRecordSuccess(String data);
    void onSyncUsersSuccess(String data);
    void onSaveFileSuccess(String data);
    void onSyncUsersComplete();
}
