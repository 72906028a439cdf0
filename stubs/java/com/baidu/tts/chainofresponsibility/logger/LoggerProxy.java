// Stand-in for the Baidu TTS SDK's log switch (com.baidu.tts.chainofresponsibility.logger.LoggerProxy,
// not served here): printable(true) lets the engine write its own log lines.
package com.baidu.tts.chainofresponsibility.logger;

public class LoggerProxy {

    private static volatile boolean printable = false;

    public static void printable(boolean isPrintable) {
        printable = isPrintable;
    }

    public static boolean isPrintable() {
        return printable;
    }
}
