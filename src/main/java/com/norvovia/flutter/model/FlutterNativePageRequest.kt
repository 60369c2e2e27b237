package com.norvovia.flutter.model

/**
 * A native page that a Flutter page asks the host to open, with its parameters.
 */
data class FlutterNativePageRequest(
    val page: String,
    val params: Map<String, Any?>
) {
    /**
     * A "flutterPage" request names its route in "route" and its arguments in "arguments"; null
     * when the route is missing or not absolute.
     */
    fun toFlutterPageSpec(): FlutterPageSpec? {
        val route = (params["route"] as? String)?.takeIf { it.startsWith("/") } ?: return null
        val source = params["source"] as? String ?: page
        val arguments = (params["arguments"] as? Map<*, *>)
            ?.entries?.filter { it.value != null }?.associate { it.key.toString() to it.value.toString() }.orEmpty()
        return FlutterPageSpec(route, source, arguments)
    }
}
