/*
 * print and log are aliases that go through debug, so one check of LogConfig.debugEnabled gates
 * all three, while i calls Log.i directly.
 */
package com.jaltato.oupaicar.log;

import android.util.Log;

/**
 * android.util.Log 之上的日志：i 总是输出，debug / print / log 只在调试时输出。
 */
public final class LogUtils {
    private LogUtils() {}

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (LogConfig.debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void print(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }
}
