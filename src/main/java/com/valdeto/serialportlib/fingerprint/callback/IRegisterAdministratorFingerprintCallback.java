/*
 * Extends the enrollment callbacks with a notice that administrator slots are full.
 */
package com.valdeto.serialportlib.fingerprint.callback;

public interface IRegisterAdministratorFingerprintCallback extends IEnrollCallback {
    /**
     * 管理员数量已满
     */
    void onAdministratorFull();
}
