/*
 * Receives the result code of clearing all fingerprints, plus the inherited number and exception
 * callbacks.
 */
package com.valdeto.serialportlib.fingerprint.callback;

public interface IClearAllFingerprintCallback extends IReceivedDataCallback {
    void onClearAllFingerprintSucceed( int result);
}
