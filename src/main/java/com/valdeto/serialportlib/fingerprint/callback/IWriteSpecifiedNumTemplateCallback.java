/*
 * Adds a notice that the module is ready for template data to be written.
 */
package com.valdeto.serialportlib.fingerprint.callback;

public interface IWriteSpecifiedNumTemplateCallback extends IReceivedDataCallback {

    /**
     * 准备写入模板数据
     */
    void onPrepareWriteTemplate();
}
