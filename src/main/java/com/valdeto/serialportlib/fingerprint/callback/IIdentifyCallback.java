/*
 * Adds a lift-finger notice to the inherited number and exception callbacks.
 */
package com.valdeto.serialportlib.fingerprint.callback;

public interface IIdentifyCallback extends IReceivedDataCallback {

    /**
     * 未抬手指
     */
    void onLeaveFingerTip();
}
