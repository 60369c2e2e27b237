/*
 * Turns values into JSON and back through one Gson instance built on first use.
 */
package com.vellevik.lib_base.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object GsonUtils {
    private val gsonLazy = lazy { createGson() }

    fun createGson(): Gson {
        return Gson()
    }

    fun getGson(): Gson {
        return gsonLazy.value
    }

    /**
     * Null gives an empty string and a String is returned unquoted; other values go through Gson.
     */
    fun toJson2(value: Any?): String {
        if (value == null) {
            return ""
        }
        if (value is String) {
            return value
        }
        return getGson().toJson(value)
    }

    inline fun <reified T> fromJson(json: String): T? {
        return try {
            val parser = getGson()
            // The anonymous subclass keeps T's generic arguments.
            val type = object : TypeToken<T>() {}.type
            return parser.fromJson(json, type)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
