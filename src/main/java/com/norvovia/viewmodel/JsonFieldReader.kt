package com.norvovia.viewmodel

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Lenient reads of the "mine" page's JSON: a missing key, a JSON null or a value of another kind
 * gives null instead of throwing. Where several keys are given, the first one that holds a value
 * wins.
 */
object JsonFieldReader {

    fun toJsonObjectOrNull(element: JsonElement?): JsonObject? =
        element?.takeIf { it.isJsonObject }?.asJsonObject

    fun asArrayOrNull(element: JsonElement?): JsonArray? =
        element?.takeIf { it.isJsonArray }?.asJsonArray

    fun findObject(element: JsonElement?, vararg keys: String): JsonObject? {
        val obj = toJsonObjectOrNull(element) ?: return null
        return keys.firstNotNullOfOrNull { toJsonObjectOrNull(obj.get(it)) }
    }

    fun readString(obj: JsonObject?, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key ->
            obj?.get(key)?.takeIf { it.isJsonPrimitive }?.asString
        }

    fun readInt(obj: JsonObject?, key: String): Int? =
        obj?.get(key)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() }

    fun readIntAny(element: JsonElement?, vararg keys: String): Int? {
        val obj = toJsonObjectOrNull(element) ?: return null
        return keys.firstNotNullOfOrNull { readInt(obj, it) }
    }

    fun readBoolean(obj: JsonObject?, key: String): Boolean? {
        val value = obj?.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return null
        return when {
            value.isBoolean -> value.asBoolean
            value.isNumber -> value.asInt != 0
            else -> value.asString.toBooleanStrictOrNull()
        }
    }
}
