/*
 * Converts between an int and a 4-byte little-endian array, with index 0 holding the lowest byte.
 */
package com.elneren.inspect.usbSocket;

public class MyUtil
{
    /**
     * byte数组（长度为4）转换为int
     */
    public static int bytesToInt(byte[] bytes)
    {
        // Each shifted byte is masked so its sign extension cannot set higher bits;
        // {0x01,0x02,0,0} gives 0x0201 = 513. The array needs at least four elements.
        int addr = bytes[0] & 0xFF;
        addr |= ((bytes[1] << 8) & 0xFF00); // | 表示按位或
        addr |= ((bytes[2] << 16) & 0xFF0000);
        addr |= ((bytes[3] << 24) & 0xFF000000);
        return addr;
    }

    /**
     * int转换为byte数组（长度为4）
     */
    public static byte[] intToByte(int i)
    {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (0xff & i); // 最低位
        bytes[1] = (byte) ((0xff00 & i) >> 8);
        bytes[2] = (byte) ((0xff0000 & i) >> 16);
        bytes[3] = (byte) ((0xff000000 & i) >> 24);
        return bytes;
    }
}
