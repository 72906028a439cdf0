package com.elneren.inspect.utils;

import android.nfc.NdefRecord;

public class NfcInfoUtil {

    // A tag id as upper-case hex, two digits a byte, in the id's byte order (the form places' tagId holds)
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking gives 0-255, so each byte becomes two digits: {0x04, 0xA1} gives 04A1.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    // The NDEF text record the app offers to push while it reads tags
    public static NdefRecord newTextRecord() {
        // A null language takes the default locale's language.
        return NdefRecord.createTextRecord(null, "");
    }
}
