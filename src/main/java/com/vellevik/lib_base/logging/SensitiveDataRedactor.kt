/*
 * Turns HTTP requests, JSON responses and URLs into log text with secret-looking data hidden.
 * formatRequest and redactJson both send parsed JSON through redactElement, which rebuilds the
 * tree. In that tree, values under sensitive keys are replaced whole, and strings are scrubbed of
 * URL credentials, known secret values, bearer tokens and JWT-shaped text. isSensitiveKey decides
 * which keys count as sensitive. Any parse failure prints a fixed placeholder instead of the raw
 * text.
 */
package com.vellevik.lib_base.logging

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl

object SensitiveDataRedactor {

    const val REDACTED_LABEL = "<已隐藏>"

    /**
     * HTML escaping is off so that the angle brackets in REDACTED_LABEL print literally in the
     * pretty-printed output.
     */
    private val gson: Gson = GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create()

    fun formatRequest(url: String, headers: Map<String, String>, body: String): String {
        val headerObject = JsonObject()
        headers.forEach { (name, value) ->
            headerObject.addProperty(name, if (isSensitiveKey(name)) REDACTED_LABEL else value)
        }
        // A multipart Content-Type header, matched case-insensitively, only changes the label
        // printed before the body.
        val bodyLabel = if (
            headers.entries.any {
                it.key.equals("Content-Type", ignoreCase = true) &&
                    it.value.startsWith("multipart/form-data", ignoreCase = true)
            }
        ) {
            "表单字段"
        } else {
            "请求体"
        }
        // A body that is not JSON cannot be checked for secret keys, so it is not printed.
        val prettyBody = runCatching { gson.toJson(redactElement(JsonParser.parseString(body), emptyList(), depth = 0)) }
            .getOrDefault("<非 JSON 或无法解析的请求体，正文未输出>")
        return buildString {
            // The method line is always printed as POST, and an unparsable URL becomes a
            // placeholder instead of throwing.
            appendLine("POST ${runCatching { redactUrl(url) }.getOrDefault("<无法解析的 URL>")}")
            appendLine("请求头：")
            appendLine(gson.toJson(headerObject))
            appendLine("$bodyLabel：")
            append(prettyBody)
        }
    }

    fun redactJson(json: String, secretValues: Collection<String>, allowFullOkResponse: Boolean = false): String {
        return try {
            val root = JsonParser.parseString(json)
            // Arrays and bare primitives at the root are refused rather than redacted.
            if (!root.isJsonObject) {
                return "<非 JSON 对象响应，正文未输出>"
            }
            // When the caller allows it and the top-level isok is true, the response is printed
            // whole and unredacted; a non-primitive isok makes asBoolean throw, which ends in the
            // catch placeholder.
            if (allowFullOkResponse && root.asJsonObject.get("isok")?.asBoolean == true) {
                return gson.toJson(root)
            }
            // Longest values first so that overlapping secrets are replaced completely
            val values = mutableListOf<String>().apply {
                addAll(secretValues)
                // Values found under sensitive keys are added so the same secret echoed elsewhere,
                // for example inside a message string, is also hidden; the length filter keeps a
                // value such as "1" from rewriting every digit.
                collectSecretValues(root, this, depth = 0)
            }
                .filter { it.length >= 4 }
                .distinct()
                .sortedWith(StringLengthDescComparator())

            // Unlike formatRequest, this result is compact JSON, not pretty-printed.
            redactElement(root, values, depth = 0).toString()
        } catch (e: Exception) {
            "<非 JSON 或无法解析的响应，正文未输出>"
        }
    }

    fun redactUrl(url: String): String {
        // toHttpUrl throws on anything that is not a valid http or https URL, so callers wrap this
        // method in runCatching. Clearing the username and password drops user info, and
        // setQueryParameter replaces every value of a sensitive parameter with one label.
        val httpUrl = url.toHttpUrl()
        val builder = httpUrl.newBuilder()
            .username("")
            .password("")
        httpUrl.queryParameterNames
            .filter(::isSensitiveKey)
            .forEach { builder.setQueryParameter(it, REDACTED_LABEL) }
        return builder.fragment(null).build().toString()
    }

    private fun collectSecretValues(element: JsonElement, values: MutableList<String>, depth: Int) {
        // The depth cap of 24 matches redactElement, bounding recursion on deeply nested input.
        if (depth > 24) return
        when {
            element.isJsonObject -> element.asJsonObject.entrySet().forEach { (key, value) ->
                if (isSensitiveKey(key) && value.isJsonPrimitive) values.add(value.asString)
                collectSecretValues(value, values, depth + 1)
            }
            element.isJsonArray -> element.asJsonArray.forEach { value ->
                collectSecretValues(value, values, depth + 1)
            }
        }
    }

    private fun redactElement(element: JsonElement, secretValues: List<String>, depth: Int): JsonElement {
        // Past 24 levels the whole subtree becomes a placeholder string.
        if (depth > 24) return JsonPrimitive("<嵌套过深，未输出>")
        return when {
            // A sensitive key hides its entire value, even a nested object or array; a new tree is
            // built, so the parsed input is left unchanged.
            element.isJsonObject -> JsonObject().also { redacted ->
                element.asJsonObject.entrySet().forEach { (key, value) ->
                    redacted.add(
                        key,
                        if (isSensitiveKey(key)) JsonPrimitive(REDACTED_LABEL) else
                            redactElement(value, secretValues, depth + 1)
                    )
                }
            }
            element.isJsonArray -> JsonArray().also { redacted ->
                element.asJsonArray.forEach {
                    redacted.add(redactElement(it, secretValues, depth + 1))
                }
            }
            element.isJsonPrimitive && element.asJsonPrimitive.isString ->
                JsonPrimitive(redactString(element.asString, secretValues))
            else -> element.deepCopy()
        }
    }

    private fun redactString(value: String, secretValues: List<String>): String {
        var redacted = if (value.startsWith("https://") || value.startsWith("http://")) {
            runCatching { redactUrl(value) }.getOrDefault("<无法解析的 URL>")
        } else {
            value
        }
        secretValues.forEach { redacted = redacted.replace(it, REDACTED_LABEL) }
        // The token class excludes angle brackets, so "Bearer <已隐藏>" produced by the earlier
        // replacement does not match again.
        redacted = BEARER_PATTERN.replace(redacted, "Bearer $REDACTED_LABEL")
        redacted = JWT_PATTERN.replace(redacted, REDACTED_LABEL)
        return redacted
    }

    private fun isSensitiveKey(rawKey: String): Boolean {
        // Names are lowercased and stripped to letters and digits first, so "X-Auth-Token" becomes
        // "xauthtoken" and matches "token", "api_key" becomes "apikey" and ends in "key", and
        // "accessKeyId" becomes "accesskeyid" and ends in "keyid".
        val key = rawKey.lowercase().replace(NON_ALPHANUMERIC_PATTERN, "")
        // Names ending in "key"/"keyid" count as secrets, except the plain "objectkey" and "keyid"
        val isKeyName = key !in EXACT_PUBLIC_KEY_NAMES &&
            (key.endsWith("key") || key.endsWith("keyid"))
        return key.contains("secret") || key.contains("token") ||
            key.contains("password") || key.contains("cookie") ||
            key.contains("authorization") || key == "sign" ||
            key.contains("signature") || isKeyName ||
            key.contains("credential") ||
            key in EXACT_SENSITIVE_KEY_NAMES
    }

    private val NON_ALPHANUMERIC_PATTERN = Regex("[^a-z0-9]")
    private val EXACT_PUBLIC_KEY_NAMES = setOf("objectkey", "keyid")
    /**
     * These short names match only whole keys, so "task" does not match "sk".
     */
    private val EXACT_SENSITIVE_KEY_NAMES = setOf("qak", "ak", "sk", "auth")
    private val BEARER_PATTERN = Regex("(?i)Bearer\\s+[^\\s\"<>]+")
    private val JWT_PATTERN = Regex("eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")
}
