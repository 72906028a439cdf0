/*
 * Debug logging helpers that prefix each message with the calling class, method and line, taken
 * from a fixed depth in the current thread's stack trace. d logs at debug level under the fixed
 * TAG, while both e variants log at error level and also hand the message to wirteFile.
 */
package com.valdeto.serialportlib.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class LogTool {

    public static final String TAG = LogTool.class.getSimpleName();
    public static final boolean debug = true;
    public static final boolean debugOutFile = true;
    public static final String logFormat = "class:{0},method:{1},line:{2},msg:{3}";
    final static String SAVE_LASTLY_DATA_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "debug1.log";
    public static List<String> lines = new ArrayList<String>();


    public static StackTraceElement getCallerStack() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Index 5 depends on the call depth through buildLogMsg and d or e, so another call path
        // picks a different frame.
        if (stackTrace.length > 5) {
            return stackTrace[5];
        }
        return null;
    }

    public static String getTag(StackTraceElement stackTraceElement) {

        if (stackTraceElement == null)
            return "";
        String className = stackTraceElement.getClassName();
        // Keeps the part after the last dot: com.example.Reader gives Reader.
        return className.substring(className.lastIndexOf('.') + 1);
    }


    public static void d(String text) {
        if (!debug) return;
        String msg = buildLogMsg(text);
        Log.d(TAG, msg);
    }

    public static void e(Throwable throwable) {
        if (!debug) return;
        StackTraceElement ste = getCallerStack();
        String msg = buildLogMsg(throwable.getMessage());
        Log.e(getTag(ste), msg, throwable);
        wirteFile(msg);

    }

    public static void e(String text, Throwable throwable) {
        if (!debug) return;
        String msg = buildLogMsg(text);
        Log.e(TAG, msg, throwable);
        wirteFile(msg);

    }


    public static String buildLogMsg(String text) {
        StackTraceElement ste = getCallerStack();
        return MessageFormat.format(logFormat, getTag(ste), ste.getMethodName(), ste.getLineNumber(), text);
    }


    static void wirteFile(String text) {
    }


}
