package com.norvovia.utils

/**
 * The server cluster an app build belongs to; it decides which API serves a room's mall settings.
 */
enum class ClusterType(val value: String) {
    STYLE_3("3");

    companion object {
        fun fromValue(value: String): ClusterType? = entries.firstOrNull { it.value == value }
    }
}
