/*
 * Receives the result code of deleting one fingerprint by its number, plus the inherited
 * callbacks.
 */
package com.valdeto.serialportlib.fingerprint.callback;

public interface IClearSpecifiedFingerprintCallback extends IReceivedDataCallback {
    /**
     * 删除指定ID指纹成功
     */
    void onClearSpecifiedNumFingerprintSucceed(int result);
}
