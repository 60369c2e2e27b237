/*
 * Deliberately crashes the process from native code, by abort or by segmentation fault, after
 * trying to load the signverify library.
 */
package com.norvovia.utils

import android.util.Log

/**
 * 通过 JNI 直接触发 abort / SIGSEGV 崩溃。
 */
object CrashTester {
    private const val TAG = "CrashTester"

    private fun ensureLib() {
        try {
            System.loadLibrary("signverify")
        } catch (t: Throwable) {
            Log.e(TAG, "signverify 加载失败: ${t.message}")
        }
    }

    fun crashAbort() {
        ensureLib()
        nativeCrashAbort()
    }

    fun crashSegv() {
        ensureLib()
        nativeCrashSegv()
    }

    external fun nativeCrashAbort()
    external fun nativeCrashSegv()
}
