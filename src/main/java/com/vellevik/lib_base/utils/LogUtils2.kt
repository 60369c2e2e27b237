/*
 * Writes a possibly long string to the debug log only while DEBUG is true, splitting large ones
 * into numbered pieces between banner lines.
 */
package com.vellevik.lib_base.utils

import android.util.Log
import okio.utf8Size

private val DEBUG = false
private const val CHUNK_SIZE = 200
private val SEPARATOR = "*".repeat(110)

fun logLong(tag: String, s: String?) = runCatching {
    if (DEBUG && s != null) {
        // 字节长度大于三千或者字符串长度大于三千，分段
        if (s.length > 1000) {
            // E.g. 3500 characters give 18 pieces of 200, tagged [001] to [018]; shorter text is
            // logged as one line.
            if (s.length > 3000 || s.utf8Size() > 3000) {
                Log.d(tag, "\u200b\n$SEPARATOR start $SEPARATOR")
                s.chunked(CHUNK_SIZE).forEachIndexed { i, chunk ->
                    val line = " ** [%03d]  %s".format(i + 1, chunk)
                    Log.d(tag, line)
                }
                Log.d(tag, "$SEPARATOR end $SEPARATOR")
            } else {
                Log.d(tag, s)
            }
        } else {
            Log.d(tag, s)
        }
    }
}
