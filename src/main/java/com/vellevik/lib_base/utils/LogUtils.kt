/*
 * Forwards log calls to android.util.Log, using the caller's tag or the fixed LogUtils tag when
 * none is given. Nullable messages go through toString, so a null message is logged as the text
 * "null". The many aliases differ only in name and level: most log at debug, the info, error and
 * warn variants use their matching levels, and trace, verbose and v log at verbose.
 */
package com.vellevik.lib_base.utils

import android.util.Log

/**
 * The app's log calls, written to Logcat.
 */
object LogUtils {

    private const val TAG = "LogUtils"

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun i(tag: String, msg: String?) {
        Log.i(tag, msg.toString())
    }

    /**
     * JvmStatic lets Java callers write LogUtils.w without going through INSTANCE.
     */
    @JvmStatic
    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    // The other names the app's callers use for these same calls: each logs at debug level.
    @JvmStatic fun log(msg: String?) = Log.d(TAG, msg.toString())
    @JvmStatic fun logWithTag(tag: String, msg: String?) = Log.d(tag, msg.toString())
    fun d(msg: String?) = Log.d(TAG, msg.toString())
    fun i(msg: String?) = Log.i(TAG, msg.toString())
    fun debug(msg: String?) = Log.d(TAG, msg.toString())
    fun debug(tag: String, msg: String?) = Log.d(tag, msg.toString())
    fun info(msg: String?) = Log.i(TAG, msg.toString())
    fun info(tag: String, msg: String?) = Log.i(tag, msg.toString())
    fun error(tag: String, msg: String?) = Log.e(tag, msg.toString())
    fun warn(tag: String, msg: String?) = Log.w(tag, msg.toString())
    fun print(msg: String?) = Log.d(TAG, msg.toString())
    fun print(tag: String, msg: String?) = Log.d(tag, msg.toString())
    fun printTag(tag: String, msg: String?) = Log.d(tag, msg.toString())
    fun message(msg: String?) = Log.d(TAG, msg.toString())
    fun h(msg: String?) = Log.d(TAG, msg.toString())
    fun f(tag: String, msg: String?) = Log.d(tag, msg.toString())
    fun logTag(tag: String, msg: String?) = Log.d(tag, msg.toString())
    fun logInfo(msg: String?) = Log.i(TAG, msg.toString())
    fun logDebug(tag: String, msg: String?) = Log.d(tag, msg.toString())
    /**
     * Log has no trace level of its own, so trace maps to verbose.
     */
    fun trace(tag: String, msg: String?) = Log.v(tag, msg.toString())
    fun verbose(tag: String, msg: String?) = Log.v(tag, msg.toString())
    fun v(tag: String, msg: String?) = Log.v(tag, msg.toString())
}
