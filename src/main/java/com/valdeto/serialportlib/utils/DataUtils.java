/*
 * Static helpers that convert ints to and from little-endian byte arrays and bytes to and from hex
 * text, plus a pair that shift a number by one in each direction.
 */
package com.valdeto.serialportlib.utils;

public class DataUtils {

	public static byte[] intTo2Byte(int pos) {
		byte[] b = new byte[2];
		// Low byte goes first: 300 gives b[0]=44 and b[1]=1.
		b[1] = (byte) (pos / 256);
		b[0] = (byte) (pos % 256);
		return b;
	}

	public static StringBuilder byte2hex(byte[] bytes) {
		StringBuilder str = new StringBuilder(bytes.length);
		for (byte b : bytes) {
			// trim drops the format's trailing space, so {0x0A, 0xFF} becomes 0AFF with no
			// separators.
			str.append(String.format("%02X ", b).trim());
		}
		return str;
	}

	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}

		hexString = hexString.toUpperCase();
		// An odd trailing character is ignored: "ABC" gives the single byte 0xAB.
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	public static byte[] hexStringToBytes2(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}

		hexString = hexString.toUpperCase();
		// The byte count equals the token count, so each space-separated token must be exactly two
		// digits: "0a ff" gives {0x0A, 0xFF}.
		String[] strArr = hexString.split(" ");
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < strArr.length; i++) {
			stringBuilder.append(strArr[i]);
		}
		char[] hexChars = stringBuilder.toString().toCharArray();
		byte[] d = new byte[strArr.length];
		for (int i = 0; i < d.length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	private static byte charToByte(char c) {
		// Matches only uppercase digits, which is why both parsers uppercase their input first.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	public static int _2byteToInt(byte lb, byte hb) {
		// Masking keeps bytes above 0x7F positive: lb=0x2C and hb=0x01 give 44+256=300.
		return byteToUnsingedInt(lb) + byteToUnsingedInt(hb) * 256;
	}

	public static int _4byteToInt(byte b1, byte b2, byte b3, byte b4) {
		return byteToUnsingedInt(b4) * 256 * 256 * 256 + byteToUnsingedInt(b3) * 256 * 256 + byteToUnsingedInt(b2) * 256 + byteToUnsingedInt(b1);
	}

	public static int byteToUnsingedInt(byte b) {
		return b & 0xFF;
	}

	/**
	 * Server numbering starts one below real numbering, and getServerFingerprintNum undoes this.
	 */
	public static int getRealFingerprintNum(int serverNum) {
		return serverNum + 1;
	}

	public static int getServerFingerprintNum(int realNum) {
		return realNum - 1;
	}

	public static byte[] intTo4Byte(int num) {
		byte[] b = new byte[4];
		b[0] = (byte) (num & 0xFF);
		b[1] = (byte) ((num >> 8) & 0xFF);
		b[2] = (byte) ((num >> 16) & 0xFF);
		b[3] = (byte) (num >> 24 & 0xFF);
		return b;
	}


}
