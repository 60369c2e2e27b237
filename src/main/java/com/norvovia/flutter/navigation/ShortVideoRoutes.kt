/*
 * Maps web URLs for short-video pages onto Flutter page specs. fromUrl recognises three path
 * shapes and one fragment route. It copies the query of whichever URI carries it into an argument
 * map, then adds the routing fields. tab wraps fromUrl for the home tab and falls back to a fixed
 * spec when the URL is not recognised. isDetailUrl checks path shapes on its own and builds no
 * arguments.
 */
package com.norvovia.flutter.navigation

import android.net.Uri
import com.norvovia.flutter.model.FlutterPageSpec

object ShortVideoRoutes {
    const val PATH = "/short-video"
    const val MENU_TYPE = "6"

    fun isDetailUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val path = runCatching { Uri.parse(url).path.orEmpty() }.getOrDefault("")
        return Regex("^/(?:live|dev)/page/shortVideo/\\d+/?$", RegexOption.IGNORE_CASE).matches(path)
            || Regex("^/live/minivideo-\\d+/?$", RegexOption.IGNORE_CASE).matches(path)
    }

    fun fromUrl(url: String?, zbId: String = "", fromHomeTab: Boolean = false): FlutterPageSpec? {
        if (url.isNullOrBlank()) return null
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        if (!uri.isHierarchical) return null
        // A _flutterKeepH5=1 query parameter opts the URL out by returning null, so no Flutter
        // spec is produced.
        if (uri.getQueryParameter("_flutterKeepH5") == "1") return null

        // The fragment is parsed as its own URI, so a hash route like #/ShortVideoList?liveId=5
        // yields both a path and query parameters.
        val fragmentUri = uri.fragment?.let(Uri::parse)
        val fragmentPath = fragmentUri?.path?.trimEnd('/').orEmpty()
        val isShortVideoList = fragmentPath == "/ShortVideoList"
        val detailMatch = Regex(
            "^/(?:live|dev)/page/shortVideo/(\\d+)/?$",
            RegexOption.IGNORE_CASE,
        ).matchEntire(uri.path.orEmpty())
        val successMatch = Regex(
            "^/(?:live|dev)/page/shortVideo/success/(\\d+)/?$",
            RegexOption.IGNORE_CASE,
        ).matchEntire(uri.path.orEmpty())
        val miniVideoMatch = Regex(
            "^/live/minivideo-(\\d+)/?$",
            RegexOption.IGNORE_CASE,
        ).matchEntire(uri.path.orEmpty())
        // Unrecognised URLs return null, and tab relies on this to substitute its default spec.
        if (!isShortVideoList && detailMatch == null && miniVideoMatch == null && successMatch == null) return null

        // For the list route the arguments come from the fragment's query, not the outer URL's;
        // the !! holds because isShortVideoList can only be true when fragmentUri is non-null.
        val queryUri = if (isShortVideoList) fragmentUri!! else uri
        // Repeated query keys keep only their first value, and a key with no value maps to an
        // empty string.
        val requestArguments = queryUri.queryParameterNames.associateWith { queryUri.getQueryParameter(it).orEmpty() }.toMutableMap()
        val arguments = requestArguments
        // zbid is filled only when neither spelling is present, and the URL's liveId wins over the
        // zbId argument; e.g. ?liveId=9 with zbId "3" gives zbid=9.
        if (!arguments.containsKey("zbid") && !arguments.containsKey("zbId")) {
            arguments["zbid"] = arguments["liveId"] ?: zbId
        }
        arguments.remove("hostTab")
        arguments.remove("shortVideoOrigin")
        arguments["legacyUrl"] = url
        arguments["source"] = if (fromHomeTab) "home_tab" else "native_link"
        arguments["showBack"] = (!fromHomeTab).toString()
        if (!isShortVideoList) {
            // Group 1 holds the digits from whichever path pattern matched, e.g.
            // /live/minivideo-88 gives videoId 88.
            arguments["videoId"] = (detailMatch ?: miniVideoMatch ?: successMatch)!!.groupValues[1]
        }

        return FlutterPageSpec(
            route = if (isShortVideoList) "/short-video/home" else if (successMatch != null) "/short-video/success" else PATH,
            source = arguments["source"].orEmpty(),
            arguments = arguments,
        )
    }

    fun tab(url: String?, zbId: String, topCategoryNavigation: Int? = null): FlutterPageSpec {
        val spec = fromUrl(url = url, zbId = zbId, fromHomeTab = true) ?: FlutterPageSpec(
            route = PATH,
            source = "home_tab",
            arguments = mapOf(
                "zbid" to zbId,
                "videoId" to "0",
                "source" to "home_tab",
                "showBack" to "false",
            ),
        )
        return if (topCategoryNavigation == null) {
            spec
        } else {
            // The value is added as a string and replaces any topCategoryNav the URL already
            // supplied.
            spec.copy(arguments = spec.arguments + ("topCategoryNav" to topCategoryNavigation.toString()))
        }
    }
}
