/*
 * Implements HlsP2PLogger through a dynamic proxy that appends each call to engineLog as the
 * method name and its arguments, separated by spaces.
 */
package com.google.android.exoplayer2.source.hls.p2p

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** Every line the engines log, as "method arg arg ...". */
val engineLog = CopyOnWriteArrayList<String>()

val recordingLogger: HlsP2PLogger = Proxy.newProxyInstance(
    HlsP2PLogger::class.java.classLoader, arrayOf(HlsP2PLogger::class.java)
) { _, method, args ->
    if (method.name == "GetVersion") return@newProxyInstance ""
    // Vararg arrays are spread so each element becomes its own word.
    val parts = args?.flatMap { if (it is Array<*>) it.toList() else listOf(it) } ?: emptyList()
    engineLog += method.name + " " + parts.joinToString(" ")
    null
} as HlsP2PLogger
