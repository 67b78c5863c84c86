/*
 * Holds the flag that LogUtils checks; it stays false until init copies AppConfig.DEBUG into it.
 */
package com.jaltato.oupaicar.log;

import android.content.Context;

import com.jaltato.oupaicar.AppConfig;

/**
 * 日志开关：调试输出跟随 AppConfig.DEBUG。
 */
public final class LogConfig {
    static boolean debugEnabled;

    private LogConfig() {}

    public static void init(Context context) {
        debugEnabled = AppConfig.DEBUG;
    }
}
