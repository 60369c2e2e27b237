/*
 * Builds the POST request that asks the backend for temporary upload credentials. The endpoint
 * must be HTTPS, params become query parameters and caller headers are copied. uid and the file
 * name with its hyphens removed travel as a JSON body.
 */
package com.vellevik.lib_base.logging

import com.google.gson.Gson
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal object AppLogCredentialRequest {
    /**
     * 构造后端上传凭证请求。
     *
     * @param endpoint HTTPS 后端地址。
     * @param headers 申请上传权限所需头信息。
     * @param params 申请上传权限所需业务查询参数。
     * @param uid 日志归属用户，仅出现在 JSON 请求体中。
     * @param fileName 请求体中的日志文件名，其中的连字符会被替换。
     */
    fun buildUploadRequest(
        endpoint: String,
        headers: Map<String, String>,
        params: Map<String, String>,
        uid: String,
        fileName: String,
    ): Request {
        val baseUrl = endpoint.toHttpUrl()
        // require throws IllegalArgumentException before anything is built, so a plain-HTTP
        // endpoint never receives the uid or the headers.
        require(baseUrl.isHttps) {
            "上传凭证接口必须使用 HTTPS"
        }
        val urlBuilder = baseUrl.newBuilder()
        params.forEach { (key, value) -> urlBuilder.addQueryParameter(key, value) }
        val requestData = mapOf(
            "file" to fileName.replace("-", ""),
            "uid" to uid,
        )
        val body = Gson()
            .toJson(requestData)
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val requestBuilder = Request.Builder()
            .url(urlBuilder.build())
        // header() replaces any earlier value of the same name, and Content-Type is set after this
        // loop, so a caller's Content-Type is always overwritten by the JSON media type.
        headers.forEach { (name, value) -> requestBuilder.header(name, value) }
        return requestBuilder
            .header("Content-Type", "${body.contentType()}")
            .post(body)
            .build()
    }
}
