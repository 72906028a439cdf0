/*
 * Writes a message to logcat in pieces of at most LOG_MAXLENGTH characters, with one method at
 * error level and one at info level.
 */
package com.elneren.inspect.utils;

import android.util.Log;

public class LogUtil {

    private static int LOG_MAXLENGTH = 2000;
    private static String TAG = "inspect";

    // Logs long messages in chunks of LOG_MAXLENGTH characters
    public static void e(String content){
        int strLength = content.length();
        int start = 0;
        int end = LOG_MAXLENGTH;
        // The loop stops after 999 passes, so text past 999 full chunks is never logged. For 4500
        // characters, chunks 0–2000 and 2000–4000 go under "inspect", and 4000–4500 goes under
        // "inspect2".
        for (int i = 0; i < 999; i++) {
            if (strLength > end) {
                Log.e(TAG, content.substring(start, end));
                start = end;
                end = end + LOG_MAXLENGTH;
            } else {
                // The final piece's tag has the pass index appended, so a message of at most 2000
                // characters logs under "inspect0".
                Log.e(TAG+i, content.substring(start, strLength));
                break;
            }
        }
    }

    public static void i(String content){
        int strLength = content.length();
        int start = 0;
        int end = LOG_MAXLENGTH;
        for (int i = 0; i < 999; i++) {
            if (strLength > end) {
                Log.i(TAG, content.substring(start, end));
                start = end;
                end = end + LOG_MAXLENGTH;
            } else {
                Log.i(TAG+i, content.substring(start, strLength));
                break;
            }
        }
    }
}
