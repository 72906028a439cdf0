// Stand-in for the Baidu TTS SDK (com.baidu.tts.client.SpeechSynthesizerListener, not served here): the
// engine's callbacks. Only onError: the stand-in engine never starts synthesis or speech (it refuses
// every licence), so errors are the only events it has to report.
package com.baidu.tts.client;

public interface SpeechSynthesizerListener {

    void onError(String utteranceId, SpeechError speechError);
}
