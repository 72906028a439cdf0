/*
 * Contract shared by the version-specific fingerprint managers and the FingerprintManager facade
 * that forwards every call to one of them.
 */
package com.valdeto.serialportlib.fingerprint;

import android.content.Context;

import com.valdeto.serialportlib.fingerprint.callback.IClearAllFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IClearSpecifiedFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IEnrollCallback;
import com.valdeto.serialportlib.fingerprint.callback.IQueryFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IReadSpecifiedNumTemplateCallback;
import com.valdeto.serialportlib.fingerprint.callback.ISendTemplateCallback;

public interface IFingerprintManager{
    void closeFingerpringModule();
    void stopTask();
    /**
     * Returns a task the caller can test with checkTask, or null when enrollment could not start.
     */
    ITask registerOperatorFingerprint(Context context,IEnrollCallback createFingerprintCallback);

    int readSpecifiedNumTemplate(Context context,int num, IReadSpecifiedNumTemplateCallback readSpecifiedNumTemplateCallback);
    ITask queryFingerprint(Context context,IQueryFingerprintCallback queryFingerprintCallback);
    int writeSpecifiedNumTemplate(Context context,int num,byte[] template,ISendTemplateCallback sendTemplateCallback);
    /**
     * flag bounds the attempts made when the module cannot be opened; Fingerprint24Manager returns
     * -1 on failure.
     */
    int clearAllFingerprint(Context context,IClearAllFingerprintCallback clearAllFingerprintCallback, int flag);
    int clearSpecifiedNumFingerprint(Context context,int num, IClearSpecifiedFingerprintCallback clearSpecifiedFingerprintCallback, int flag);
    /**
     * True when the given task is the one currently receiving module replies.
     */
    boolean checkTask(ITask task);
    void sendData(byte[] data);
}
