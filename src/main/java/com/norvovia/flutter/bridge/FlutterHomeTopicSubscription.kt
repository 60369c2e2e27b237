package com.norvovia.flutter.bridge

/**
 * A home page's request to subscribe to a room's topic.
 */
data class FlutterHomeTopicSubscriptionRequest(val zbId: String) {
    companion object {
        /** Null unless the arguments are a map with a non-blank "zbId". */
        fun from(arguments: Any?): FlutterHomeTopicSubscriptionRequest? {
            val zbId = (arguments as? Map<*, *>)?.get("zbId")?.toString()?.takeIf { it.isNotBlank() } ?: return null
            return FlutterHomeTopicSubscriptionRequest(zbId)
        }
    }
}

/**
 * The answer to a topic subscription, as sent back to Flutter.
 */
data class FlutterHomeTopicSubscriptionResult(
    val status: String,
    val isSubscribed: Boolean?,
    val message: String
) {
    fun toMap(): Map<String, Any?> = mapOf("status" to status, "isSubscribed" to isSubscribed, "message" to message)

    companion object {
        fun unsupported() = FlutterHomeTopicSubscriptionResult("unsupported", null, "")
    }
}
