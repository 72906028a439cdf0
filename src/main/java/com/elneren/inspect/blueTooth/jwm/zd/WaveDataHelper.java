/*
 * Decodes one waveform packet into scaled samples.
 */
package com.elneren.inspect.blueTooth.jwm.zd;

/**
 * 波形包解析
 * 包格式：[0]=0x01, [1], [2]=类型, [3..4]=包总长度(小端), [5..] 采样点，每点2字节有符号小端数；
 * 加速度、速度与单值帧一样以 0.1 为单位，位移为整数
 */
public class WaveDataHelper {

    public static double[] parseData(DataType dataType, SampleRate sampleRate, byte[] data) {
        // Example: a declared length of 15 gives (15−5)/2 = 5 samples, and bytes 0x10 0xFF give
        // −240, scaled to −24.0. A declared length longer than the array is clipped to it.
        int length = data.length < 5 ? 0 : Math.min((data[3] & 0xFF) + (data[4] & 0xFF) * 256, data.length);
        double scale = dataType == DataType.DispWave ? 1 : 0.1;
        double[] samples = new double[Math.max(length - 5, 0) / 2];
        for (int i = 0; i < samples.length; i++) {
            short raw = (short) ((data[5 + i * 2] & 0xFF) | (data[6 + i * 2] << 8));
            samples[i] = raw * scale;
        }
        return samples;
    }
}
