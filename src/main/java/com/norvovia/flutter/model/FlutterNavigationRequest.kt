/*
 * Validates at construction that the route starts with a slash, and renders the route with its
 * encoded arguments as a single location string.
 */
package com.norvovia.flutter.model

data class FlutterNavigationRequest(
    val route: String,
    val arguments: Map<String, String> = emptyMap()
) {
    init {
        require(route.startsWith("/")) {
            "$route"
        }
    }

    fun location(): String {
        // With no arguments, the bare route is returned without a trailing question mark.
        if (arguments.isEmpty()) return route
        val queryString =
            arguments.entries.joinToString("&") { (key, value) ->
                "${encodeForNavigation(key)}=${encodeForNavigation(value)}"
            }
        return "$route?$queryString"
    }
}
