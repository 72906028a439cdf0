/*
 * Shares the default synthesis mode with any class that implements or references this interface.
 */
package com.elneren.inspect.utils;

import com.baidu.tts.client.TtsMode;

public interface IOfflineResourceConst {
    // 在线合成：应用不带离线声学模型文件
    TtsMode DEFAULT_SDK_TTS_MODE = TtsMode.ONLINE;
}
