/*
 * Receives an array of fingerprint statuses, plus the inherited number and exception callbacks.
 */
package com.valdeto.serialportlib.fingerprint.callback;

public interface IGetAllFfingerprintStatusCallback extends IReceivedDataCallback {
    void onSucceed(int[] data);

}
