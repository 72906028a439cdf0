/*
 * Chooses one fingerprint implementation for the whole process and forwards every
 * IFingerprintManager call to it. On Android N, API level 24, or later it uses
 * Fingerprint24Manager, otherwise Fingerprint22Manager. Calls pass straight through, so port,
 * power and task state all live in the chosen implementation.
 */
package com.valdeto.serialportlib.fingerprint;

import android.content.Context;
import android.os.Build;

import com.valdeto.serialportlib.fingerprint.callback.IClearAllFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IClearSpecifiedFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IEnrollCallback;
import com.valdeto.serialportlib.fingerprint.callback.IQueryFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IReadSpecifiedNumTemplateCallback;
import com.valdeto.serialportlib.fingerprint.callback.ISendTemplateCallback;

public class FingerprintManager implements IFingerprintManager {

    /**
     * Volatile so the double-checked locking in getSingleton publishes a fully built instance.
     */
    static volatile FingerprintManager fpManager;

    /**
     * Set once in the constructor and not reassigned in this class.
     */
    IFingerprintManager mIFingerprintManager;

    /**
     * Private so getSingleton is the only way to build an instance; the SDK check runs once, on
     * first use.
     */
    private FingerprintManager(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            mIFingerprintManager = new Fingerprint24Manager();
        }else {
            mIFingerprintManager = new Fingerprint22Manager();
        }
    }

    /**
     * Checks without the lock first to skip locking once created, then again under the lock so two
     * threads racing on first use build only one instance.
     */
    public static FingerprintManager getSingleton(){
        if (fpManager == null){
            synchronized (FingerprintManager.class){
                if (fpManager == null){
                    fpManager = new FingerprintManager();
                }
            }
        }
        return fpManager;
    }


    @Override
    public ITask registerOperatorFingerprint(Context context,IEnrollCallback createFingerprintCallback) {
        return mIFingerprintManager.registerOperatorFingerprint(context,createFingerprintCallback);
    }

    @Override
    public void closeFingerpringModule() {
        if (mIFingerprintManager!=null){
            mIFingerprintManager.closeFingerpringModule();
        }
    }

    @Override
    public void stopTask() {
        if (mIFingerprintManager!=null){
            mIFingerprintManager.stopTask();
        }
    }

    @Override
    public int readSpecifiedNumTemplate(Context context,int num, IReadSpecifiedNumTemplateCallback readSpecifiedNumTemplateCallback) {
        // The null guards return -1, null or false, the same values Fingerprint24Manager returns
        // when the module cannot be opened.
        if (mIFingerprintManager!=null){
            return mIFingerprintManager.readSpecifiedNumTemplate(context,num,readSpecifiedNumTemplateCallback);
        }
        return -1;
    }

    @Override
    public ITask queryFingerprint(Context context,IQueryFingerprintCallback queryFingerprintCallback) {
        if (mIFingerprintManager!=null){
            return mIFingerprintManager.queryFingerprint(context,queryFingerprintCallback);
        }
        return null;
    }

    @Override
    public int writeSpecifiedNumTemplate(Context context,int num, byte[] template, ISendTemplateCallback sendTemplateCallback) {
        if (mIFingerprintManager!=null){
            return mIFingerprintManager.writeSpecifiedNumTemplate(context,num,template,sendTemplateCallback);
        }
        return -1;
    }

    @Override
    public int clearAllFingerprint(Context context,IClearAllFingerprintCallback clearAllFingerprintCallback, int flag) {
        if (mIFingerprintManager!=null){
            return mIFingerprintManager.clearAllFingerprint(context,clearAllFingerprintCallback,flag);
        }
        return -1;
    }

    @Override
    public int clearSpecifiedNumFingerprint(Context context,int num, IClearSpecifiedFingerprintCallback clearSpecifiedFingerprintCallback, int flag) {
        if (mIFingerprintManager!=null){
            return mIFingerprintManager.clearSpecifiedNumFingerprint(context,num,clearSpecifiedFingerprintCallback,flag);
        }
        return -1;
    }

    @Override
    public boolean checkTask(ITask task) {
        if (mIFingerprintManager!=null){
            return mIFingerprintManager.checkTask(task);
        }
        return false;
    }


    @Override
    public void sendData(byte[] data) {
        if (mIFingerprintManager!=null){
            mIFingerprintManager.sendData(data);
        }
    }
}
