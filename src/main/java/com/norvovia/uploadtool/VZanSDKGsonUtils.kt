/*
 * Shares one lazily created Gson instance for JSON conversion and turns parse failures into null.
 */
package com.norvovia.uploadtool

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object VZanSDKGsonUtils {

    val mGson: Gson by lazy { Gson() }

    inline fun <reified T> fromJson(json: String): T? {
        return try {
            // The reified TypeToken keeps generic arguments such as List<String>.
            mGson.fromJson(json, object : TypeToken<T>() {}.type)
        } catch (e: Exception) {
            null
        }
    }

    fun toJson(obj: Any?): String {
        if (obj == null) return ""
        // A String is returned as it is, not quoted as JSON.
        return if (obj is String) obj else mGson.toJson(obj)
    }
}
