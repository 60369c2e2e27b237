/*
 * Builds a Gson instance that turns malformed numeric JSON into null instead of failing, plus a
 * second internal Gson used only to decode ContentBean values. Each number adapter accepts only
 * JSON primitives, so objects, arrays and strings that don't parse yield null. ContentBean has its
 * own adapter, which decodes JSON objects with the internal Gson and turns anything else into
 * null.
 */
package com.norvovia.viewmodel

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.norvovia.bean.ContentBean

/**
 * Covers only primitive int and long, so inside ContentBean those fields get the same leniency
 * while other number types use Gson's defaults; it has no ContentBean adapter, so decoding here
 * does not re-enter the adapter that calls it.
 */
private val plainGson: Gson =
    GsonBuilder()
        .registerTypeAdapter(
            Int::class.javaPrimitiveType,
            JsonDeserializer<Int?> { json, _, _ ->
                try {
                    if (json.isJsonPrimitive) json.asInt else null
                } catch (e: Exception) {
                    null
                }
            },
        )
        .registerTypeAdapter(
            Long::class.javaPrimitiveType,
            JsonDeserializer<Long?> { json, _, _ ->
                try {
                    if (json.isJsonPrimitive) json.asLong else null
                } catch (e: Exception) {
                    null
                }
            },
        )
        .create()

/**
 * 宽容的Gson配置：处理类型错误的JSON反序列化
 * (registered for the boxed number types, which the templates' nullable Kotlin fields use)
 */
val lenientGson: Gson = GsonBuilder()
    .registerTypeAdapter(
        Int::class.javaObjectType,
        JsonDeserializer<Int?> { json, _, _ ->
            try {
                // A number such as 1.5 truncates to 1 and the string "7" parses to 7, while "1.5"
                // or "abc" throws and falls back to null.
                if (json.isJsonPrimitive) json.asInt else null
            } catch (e: Exception) {
                null
            }
        },
    )
    .registerTypeAdapter(
        Long::class.javaObjectType,
        JsonDeserializer<Long?> { json, _, _ ->
            try {
                if (json.isJsonPrimitive) json.asLong else null
            } catch (e: Exception) {
                null
            }
        },
    )
    .registerTypeAdapter(
        Float::class.javaObjectType,
        JsonDeserializer<Float?> { json, _, _ ->
            try {
                if (json.isJsonPrimitive) json.asFloat else null
            } catch (e: Exception) {
                null
            }
        },
    )
    .registerTypeAdapter(
        Double::class.javaObjectType,
        JsonDeserializer<Double?> { json, _, _ ->
            try {
                if (json.isJsonPrimitive) json.asDouble else null
            } catch (e: Exception) {
                null
            }
        },
    )
    .registerTypeAdapter(
        Number::class.java,
        JsonDeserializer<Number?> { json, _, _ ->
            try {
                // Always yields a Double, so a Number field given 3 receives 3.0.
                if (json.isJsonPrimitive) json.asDouble else null
            } catch (e: Exception) {
                null
            }
        },
    )
    // ContentBean仅在为JSON对象时用普通Gson解析，否则为null
    .registerTypeAdapter(
        ContentBean::class.java,
        JsonDeserializer<ContentBean?> { json, _, _ ->
            if (json.isJsonObject) plainGson.fromJson(json, ContentBean::class.java) else null
        },
    )
    .create()
