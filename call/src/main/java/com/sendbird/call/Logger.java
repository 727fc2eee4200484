/*
 * Static log helpers that all write under one tag. sLevel is a plain static field read on every
 * call, so a change of level applies from the next line logged.
 */
package com.sendbird.call;

import android.util.Log;

/**
 * SDK log lines. sLevel is set by SendBirdCall.setLoggerLevel: nothing prints at LOGGER_NONE,
 * errors print from LOGGER_ERROR up, and debug lines only above LOGGER_ERROR.
 */
class Logger {
    private static final String TAG = "SendBirdCall";

    static int sLevel = SendBirdCall.LOGGER_ERROR;

    static void d(String message) {
        if (sLevel > SendBirdCall.LOGGER_ERROR) {
            Log.d(TAG, message);
        }
    }

    static void e(String message) {
        if (sLevel >= SendBirdCall.LOGGER_ERROR) {
            Log.e(TAG, message);
        }
    }
}
