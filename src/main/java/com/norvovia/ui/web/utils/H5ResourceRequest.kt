package com.norvovia.ui.web.utils

import android.net.Uri

// region 请求与响应
/**
 * 资源请求的最小抽象。
 */
data class H5ResourceRequest(
    val uri: Uri,
    val method: String,
    val requestHeaders: Map<String, String>,
    val isForMainFrame: Boolean,
)
// endregion
