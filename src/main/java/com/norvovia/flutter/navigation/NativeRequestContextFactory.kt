package com.norvovia.flutter.navigation

import com.norvovia.flutter.model.NativeRequestContext
import com.norvovia.utils.HttpParamsUtils

/**
 * The headers and common query parameters that native requests carry, for Flutter's own requests.
 */
object NativeRequestContextFactory {
    fun create(): NativeRequestContext =
        NativeRequestContext(HttpParamsUtils.getHttpHeader(), HttpParamsUtils.getHttpParams(HashMap()))
}
