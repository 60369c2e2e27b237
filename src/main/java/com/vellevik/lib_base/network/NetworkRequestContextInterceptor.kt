/*
 * Runs the rest of the chain inside withRequest, so code on this thread during proceed can read
 * the request label.
 */
package com.vellevik.lib_base.network

import okhttp3.Interceptor
import okhttp3.Response

class NetworkRequestContextInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return NetworkRequestContext.withRequest(chain.request()) {
            chain.proceed(chain.request())
        }
    }
}
