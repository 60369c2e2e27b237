package com.norvovia.flutter.navigation

import com.norvovia.flutter.model.FlutterPageSpec
import java.net.URI
import java.net.URLDecoder

/**
 * 会员相关 H5 地址到 Flutter 路由的映射工具。
 */
object MemberRoutes {
    private val paths = setOf(
        "/member/index",
        "/member/frame-register",
        "/member/privilege",
        "/member/discount",
        "/member/redPacket",
    )

    /**
     * 把 H5 会员地址转换为 [FlutterPageSpec]，无法识别时返回 null。
     *
     * @param url H5 会员地址
     * @param zbId 查询参数未携带对应键时使用的备用值
     */
    fun fromUrl(url: String?, zbId: String = ""): FlutterPageSpec? {
        if (url.isNullOrBlank()) return null
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        if (uri.isOpaque || uri.scheme?.lowercase() !in setOf("http", "https", null)) return null
        val path = (uri.path ?: "").trimEnd('/').removePrefix("/live/m")
        if (path !in paths) return null
        val query = runCatching {
            (uri.rawQuery ?: "").split('&').filter(String::isNotEmpty).associate {
                val pair = it.split('=', limit = 2)
                URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
            }.toMutableMap()
        }.getOrNull() ?: return null
        if (!query.containsKey("zbid") && !query.containsKey("zbId") && zbId.isNotBlank()) {
            query["zbid"] = zbId
        }
        return FlutterPageSpec(path, "member", query)
    }
}
