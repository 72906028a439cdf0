/*
 * Receives one fingerprint status value; GetFingerprintStatusTask stores it as its result.
 */
package com.valdeto.serialportlib.fingerprint.callback;

public interface IGetFingerprintStatusCallback extends IReceivedDataCallback {
    void onSucceed(int status);
}
