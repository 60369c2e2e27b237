/*
 * Describes a parcelable Flutter page: a slash-prefixed route, a source and string arguments. It
 * derives engine ids and an initial route from the route. toBundle stores it in a Bundle under
 * EXTRA_KEY, and fromBundle reads it back from there.
 */
package com.norvovia.flutter.model

import android.os.Bundle
import android.os.Parcelable
import java.security.MessageDigest
import kotlinx.parcelize.Parcelize

@Parcelize
data class FlutterPageSpec(
    val route: String,
    val source: String,
    val arguments: Map<String, String> = emptyMap()
) : Parcelable {
    init {
        require(route.startsWith("/")) {
            "$route"
        }
    }

    /**
     * Only slashes are replaced, so route /order/list gives flutter_fragment_order_list.
     */
    fun fragmentEngineId(): String = "flutter_fragment_${route.trimStart('/').replace('/', '_')}"

    fun fragmentEngineId(menuKey: String): String {
        // A SHA-256 hash of the route and menuKey, joined by a pipe and hex-encoded into 64
        // lowercase characters, gives each menu key its own engine id.
        val digest = MessageDigest.getInstance("SHA-256")
        val hash =
            digest.digest("$route|$menuKey".toByteArray(Charsets.UTF_8))
                .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
        return "${fragmentEngineId()}_menu_$hash"
    }

    fun activityEnginePrefix(): String = "flutter_activity_${route.trimStart('/').replace('/', '_')}"

    fun initialRoute(): String {
        if (arguments.isEmpty()) return route
        val queryString =
            arguments.entries.joinToString("&") { (key, value) ->
                "${encodeForRoute(key)}=${encodeForRoute(value)}"
            }
        return "$route?$queryString"
    }

    fun toBundle(): Bundle = Bundle().apply { putParcelable(EXTRA_KEY, this@FlutterPageSpec) }

    companion object {
        const val EXTRA_KEY = "flutter_page_spec"

        fun fromBundle(bundle: Bundle?): FlutterPageSpec? =
            bundle?.getParcelable(EXTRA_KEY)

        /**
         * These prefixes match fragmentEngineId(menuKey) output for the routes /order and
         * /goods-detail.
         */
        internal fun isMenuFragmentEngineId(engineId: String): Boolean {
            return engineId.startsWith("flutter_fragment_order_menu_") ||
                engineId.startsWith("flutter_fragment_goods-detail_menu_")
        }
    }
}
