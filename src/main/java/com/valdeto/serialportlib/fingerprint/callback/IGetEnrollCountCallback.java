/*
 * Receives the enrolled fingerprint count, plus the inherited number and exception callbacks.
 */
package com.valdeto.serialportlib.fingerprint.callback;

public interface IGetEnrollCountCallback extends IReceivedDataCallback {
    void onSucceed(int count);
}
