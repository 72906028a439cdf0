/*
 * Receives a safety level after it is set or read, plus the inherited callbacks.
 */
package com.valdeto.serialportlib.fingerprint.callback;

public interface ISetOrGetSaftyLevelCallback extends IReceivedDataCallback {
    void onSucceed(int level);
}
