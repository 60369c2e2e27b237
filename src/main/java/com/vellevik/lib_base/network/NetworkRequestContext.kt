/*
 * Keeps a per-thread "METHOD /path" label; withRequest restores the previous value even on
 * exceptions, so nested calls unwind correctly.
 */
package com.vellevik.lib_base.network

import okhttp3.Request

object NetworkRequestContext {
    private val current = ThreadLocal<String?>()

    fun currentRequest(): String? = current.get()

    fun <T> withRequest(request: Request, block: () -> T): T {
        val previous = current.get()
        current.set("${request.method} ${request.url.encodedPath}")
        return try {
            block()
        } finally {
            current.set(previous)
        }
    }
}
