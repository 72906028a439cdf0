/*
 * Outgoing requests sent to the peer. ThreadReadWriterIOSocket implements each call by building
 * one frame, or a header plus file bytes for saveFile, and queuing it on its writer thread, so a
 * return means queued, not delivered.
 */
package com.elneren.inspect.usbSocket;

import java.io.IOException;

public interface UsbSocketHandler {
    void saveStartRecord(String message, int count, int index) throws IOException;

    void savePatrolRecord(String message, int count, int index) throws IOException;

    void saveFile(int route_id, String type, String filePath) throws IOException;

    void saveEndRecord(String message, int count, int index) throws IOException;

    void saveTempRecord(String message, int count, int index) throws IOException;

    void syncUsers(String message) throws IOException;

    void syncComplete() throws IOException;

    void syncError(String message) throws IOException;

    void sendUserInfo(String message) throws IOException;

    void syncUsersNext() throws IOException;
}
