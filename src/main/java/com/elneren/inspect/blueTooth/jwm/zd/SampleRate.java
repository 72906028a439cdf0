/*
 * Waveform sample rates, each with the code sent in a request.
 */
package com.elneren.inspect.blueTooth.jwm.zd;

/**
 * 波形采样率，value 为请求帧中的采样率代码
 */
public enum SampleRate {
    Rate1K(1),
    Rate2K(2),
    Rate5K(3),
    Rate10K(4);

    private final int value;

    SampleRate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
