/*
 * Produces JSON summaries for logging a COS upload: one compares an outgoing OkHttp request with
 * the credentials it was built from, and the other describes an error response. The request
 * summary holds flags, a host, a path and a length rather than raw header values. Both methods
 * share one Gson instance and keep no other state.
 */
package com.vellevik.lib_base.logging

import com.google.gson.Gson
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

internal object AppLogCosDiagnostics {
    /**
     * Matches a key such as q-signature or Authorization, case-insensitively, then ':' or '=' and
     * its value up to the next '&', whitespace or angle bracket; group 1 keeps only the key name.
     */
    private val secretPattern: Regex =
        Regex("""(?i)(q-ak|q-signature|x-cos-security-token|authorization)\s*[:=]\s*[^&\s<>]+""")
    private val requestIdPattern: Regex =
        Regex("")
    private val errorCodePattern: Regex =
        Regex("")

    private val gson: Gson = Gson()

    fun buildDiagnosticsJson(request: Request, credential: AppLogCredentials): String {
        // toHttpUrl throws IllegalArgumentException for a malformed credential URL, and that
        // exception escapes this method.
        val expectedUrl = credential.url.toHttpUrl()
        val actualUrl = request.url
        // Authorization 头中的键值对，同名键出现多次时视为无值
        val authScopes = request.headers.values("Authorization")
            .singleOrNull()
            .orEmpty()
            .split(*charArrayOf())
            .map { it.split(*charArrayOf(), limit = 2) }
            .filter { it.size == 2 }
            .groupBy({ it[0] }, { it[1] })
            .mapValues { it.value.singleOrNull() }
        // targetMatches is true only for a PUT whose scheme, host, port and encoded path equal
        // those of credential.url, and the query is ignored; keyTimeMatches wants q-key-time to be
        // exactly startTime;expiredTime, e.g. 1000;4600.
        return gson.toJson(
            mapOf(
                "method" to request.method,
                "host" to actualUrl.host,
                "path" to actualUrl.encodedPath,
                "targetMatches" to (
                    request.method == "PUT" &&
                        actualUrl.scheme == expectedUrl.scheme &&
                        actualUrl.host == expectedUrl.host &&
                        actualUrl.port == expectedUrl.port &&
                        actualUrl.encodedPath == expectedUrl.encodedPath
                    ),
                "authorizationHeader" to !request.header("Authorization").isNullOrBlank(),
                "signatureInQuery" to !actualUrl.queryParameter("q-signature").isNullOrBlank(),
                "securityTokenPresent" to (
                    !request.header("x-cos-security-token").isNullOrBlank() ||
                        !actualUrl.queryParameter("x-cos-security-token").isNullOrBlank()
                    ),
                "credentialIdMatches" to (authScopes[""] == credential.secretId),
                "securityTokenMatches" to (
                    request.headers.values("x-cos-security-token").singleOrNull() == credential.token
                    ),
                "keyTimeMatches" to (
                    authScopes["q-key-time"] ==
                        "${credential.startTime};${credential.expiredTime}"
                    ),
                "aclHeadersPresent" to request.headers.names().any {
                    it.equals(
                        "",
                        ignoreCase = true
                    ) || it.startsWith("x-cos-grant-", ignoreCase = true)
                },
                "contentLength" to request.header("Content-Length")?.toLongOrNull(),
            )
        )
    }

    fun buildErrorJson(
        httpStatus: Int,
        errorCode: String?,
        message: String?,
        requestId: String?,
        secrets: Collection<String>,
    ): String {
        // Messages over 8192 characters become a fixed placeholder without being scanned; in
        // shorter ones each matched pair is cut to its key name, e.g. q-signature=abc&x=1 becomes
        // q-signature&x=1.
        val safeMessage = message?.let {
            if (it.length > 8192) {
                "<COS Message 过长，已省略>"
            } else {
                secretPattern.replace(it) { match ->
                    "${match.groups[1]?.value}"
                }
            }
        }
        val safePayload = gson.toJson(
            mapOf(
                "httpStatus" to httpStatus,
                "errorCode" to errorCode?.takeIf(errorCodePattern::matches),
                "message" to safeMessage,
                "requestId" to requestId?.takeIf(requestIdPattern::matches),
            )
        )
        return SensitiveDataRedactor.redactJson(safePayload, secrets)
    }
}
