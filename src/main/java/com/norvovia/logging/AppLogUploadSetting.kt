package com.norvovia.logging

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The STS host of the log upload is fixed in code, and its credential request must be HTTPS
 * (AppLogCredentialRequest). When the system property "lib_base.network.tls.host" holds the origin
 * of a TLS server, such as https://127.0.0.1:8443, the request goes there instead, with its own
 * path; runs here set it to the backend stand-in.
 */
internal object AppLogUploadSetting {
    fun stsUrl(fixed: String): String {
        val origin = System.getProperty("lib_base.network.tls.host")?.toHttpUrlOrNull() ?: return fixed
        return fixed.toHttpUrl().newBuilder().scheme(origin.scheme).host(origin.host).port(origin.port).build().toString()
    }
}
