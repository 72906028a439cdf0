/*
 * Receives the result code of writing a template, plus the inherited number and exception
 * callbacks.
 */
package com.valdeto.serialportlib.fingerprint.callback;

public interface ISendTemplateCallback extends IReceivedDataCallback {

    /**
     * 写入指定模板成功
     */
    void onWriteTemplateSucceed(int result);
}
