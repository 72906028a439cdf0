// Stand-in for the Baidu TTS SDK (com.baidu.tts.client.SpeechError, not served here): an error the
// engine reports to its listener, with its code and description.
package com.baidu.tts.client;

public class SpeechError {

    public int code;

    public String description;

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
