// Stand-in for the Baidu TTS SDK (com.baidu.tts.client.TtsMode, not served here): the engine's mode.
// ONLINE synthesises through Baidu's cloud; MIX also uses offline voice model files.
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE,
    MIX
}
