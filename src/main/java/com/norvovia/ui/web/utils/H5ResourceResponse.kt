package com.norvovia.ui.web.utils

import java.io.InputStream

/**
 * 资源响应载体。
 */
data class H5ResourceResponse(
    val mimeType: String,
    val encoding: String?,
    val statusCode: Int,
    val reasonPhrase: String,
    val responseHeaders: Map<String, String>,
    val data: InputStream,
)
