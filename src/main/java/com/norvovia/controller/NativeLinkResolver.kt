/*
 * Turns a web link into a native page route with arguments, or into a bottom-tab name, and returns
 * null for anything it cannot map. resolve parses the URI and falls back to a path carried in the
 * fragment. It then decodes the query into an ordered map and stops if an external resource value
 * is set. Finally it tries each known path pattern in turn. resolveGoodsDetail narrows that result
 * to the goods-detail route behind a flag.
 */
package com.norvovia.controller

import java.net.URI
import java.net.URLDecoder

/**
 * 把网页链接解析为原生页面或底部 Tab 目的地，无法解析时返回 null。
 */
object NativeLinkResolver {

    sealed interface Destination {
        data class Tab(val name: String) : Destination
        data class Page(val route: String, val arguments: Map<String, String>) : Destination
    }

    /**
     * runCatching catches any exception, such as a malformed URI or bad percent-encoding, so
     * callers get null for it.
     */
    fun resolve(url: String, defaultShopId: String?): Destination? = runCatching {
        var uri = URI(url)
        val scheme = uri.scheme
        // Links without a scheme still pass through, but other schemes such as "tel:123" give
        // null.
        if (scheme != null && scheme.lowercase() !in setOf("http", "https")) return@runCatching null

        var path = (uri.path ?: "").trimEnd(*charArrayOf())
        if (path.isEmpty()) {
            val fragment = uri.rawFragment
            if (fragment != null && fragment.startsWith('/')) uri = URI(fragment)
            path = (uri.path ?: "").trimEnd(*charArrayOf())
        }
        // The LinkedHashMap keeps query order, a repeated key keeps its last value, and a pair
        // with no second part gets an empty value.
        val query = LinkedHashMap<String, String>().apply {
            for (pair in (uri.rawQuery ?: "").split(*charArrayOf())) {
                if (pair.isBlank()) continue
                val parts = pair.split(*charArrayOf(), limit = 2)
                put(decodeUrlComponent(parts[0]), decodeUrlComponent(parts.getOrElse(1) { "" }))
            }
        }
        val shopId = query[""] ?: query[""]
        // 任一取值非空、非 "0" 且不等于 defaultShopId 时不做原生解析
        val externalResourceKeys = listOf("", "")
        for (key in externalResourceKeys) {
            val value = query[key]
            if (!value.isNullOrBlank() && value != "0" && value != defaultShopId) {
                return@runCatching null
            }
        }

        // matchEntire needs the whole path to match, so /live/product-123 yields "123" but
        // /live/product-123/x does not match.
        val productId = Regex("""/live/product-([A-Za-z0-9_-]+)""").matchEntire(path)?.groupValues?.get(1)
        if (path == "/live/page/goodsDetail" || productId != null) {
            // Blank values are skipped, and goodsId wins over ProductId, which wins over the id
            // taken from the path.
            val goodsId = query["goodsId"]?.takeIf { it.isNotBlank() } ?: query["ProductId"]?.takeIf { it.isNotBlank() } ?: productId
                ?: return@runCatching null
            val goodsIdNumber = goodsId.toLongOrNull()
            // Non-numeric or non-positive ids such as "abc" or "0" give null.
            if (goodsIdNumber == null || goodsIdNumber <= 0) return@runCatching null
            // The added entries override same-named query entries because map plus keeps the
            // right-hand values.
            return@runCatching Destination.Page(
                "/goods-detail",
                query +
                        mapOf(
                            "goodsId" to goodsId,
                            "" to (shopId ?: defaultShopId ?: ""),
                            "legacyUrl" to url,
                        ),
            )
        }
        if (path in setOf("/live/myorder", "/live/m/order/myorder")) {
            // Orders that need self verification or carry a non-zero tpid stay on the web page.
            val shouldExternallyVerifyIdentity = query["isSelfVerification"] in setOf("true", "1") ||
                    query["tpid"]?.takeIf { it.isNotBlank() }?.let { it != "0" } == true
            return@runCatching if (shouldExternallyVerifyIdentity) null else Destination.Page("/order", query)
        }
        if (path in setOf("/live/m/myCouponList", "/live/myCouponList")) {
            // The default shop is added only when the link has none and the default is not blank.
            val arguments = if (shopId == null && !defaultShopId.isNullOrBlank()) query + ("" to defaultShopId) else query
            return@runCatching Destination.Page("/my-coupon", arguments)
        }
        if (path == "/GoodList") {
            return@runCatching Destination.Page(
                "/sortlist/goods",
                query + mapOf("classId" to (query["classId"] ?: query["classid"] ?: ""), "" to (shopId ?: defaultShopId ?: "")),
            )
        }
        // For example, /SortIndex/12 with defaultShopId "12" and no template, generalize shop or
        // non-zero class id gives MallMain.
        Regex("""/(FixupIndex|SortIndex)/(\d+)""").matchEntire(path)?.let { match ->
            if (match.groupValues[2] != defaultShopId) return@runCatching null
            val hasNativeTemplate = listOf("templateId", "generalizeShopId")
                .any { key -> query[key].let { !it.isNullOrBlank() && it != "0" } }
            if (hasNativeTemplate) return@runCatching null
            val classId = query["classId"] ?: query["classid"]
            if (!classId.isNullOrBlank() && classId != "0") return@runCatching null
            return@runCatching Destination.Tab(if (match.groupValues[1] == "SortIndex") "MallMain" else "ShopMain")
        }
        if (path == "/live/m/mine/index") return@runCatching Destination.Tab("PersonalCenter")
        null
    }.getOrNull()

    /**
     * Returns null when the flag is off, when the link does not resolve, or when it resolves to
     * another route.
     */
    fun resolveGoodsDetail(url: String, defaultShopId: String?, useNativeGoodsDetail: Boolean): Destination.Page? {
        if (!useNativeGoodsDetail) return null
        return (resolve(url, defaultShopId) as? Destination.Page)
            ?.takeIf { it.route == "/goods-detail" }
    }

    /**
     * URLDecoder also turns '+' into a space.
     */
    fun decodeUrlComponent(value: String): String = URLDecoder.decode(value, "UTF-8")
}
