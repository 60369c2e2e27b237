package com.norvovia.logging

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The STS host of the log upload is fixed in code. When the system property "lib_base.network.host"
 * holds a server's origin (as for the base library's hosts), the request goes there instead, with
 * its own path; runs and tests here set it to this machine.
 */
internal object AppLogUploadSetting {
    fun stsUrl(fixed: String): String {
        val origin = System.getProperty("lib_base.network.host")?.toHttpUrlOrNull() ?: return fixed
        return fixed.toHttpUrl().newBuilder().scheme(origin.scheme).host(origin.host).port(origin.port).build().toString()
    }
}
