// Stand-in for the Baidu TTS SDK (com.baidu.tts.client.SpeechSynthesizeBag, not served here): one text
// of a batchSpeak call with its utterance id.
package com.baidu.tts.client;

public class SpeechSynthesizeBag {

    private String text;

    private String utteranceId;

    public void setText(String text) {
        this.text = text;
    }

    public void setUtteranceId(String utteranceId) {
        this.utteranceId = utteranceId;
    }
}
