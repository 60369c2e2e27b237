package com.norvovia.flutter.model

import java.net.URLEncoder

/**
 * Percent-encodes a route query key or value (a space as %20).
 */
internal fun encodeForRoute(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

internal fun encodeForNavigation(value: String): String = encodeForRoute(value)
