package com.norvovia.utils

/**
 * The layout style of the live home page.
 */
enum class HomeStyle(val value: String) {
    STYLE_1("1"),
    STYLE_2("2"),
    STYLE_3("3"),
    STYLE_4("4"),
    STYLE_5("5");

    companion object {
        fun fromValue(value: String): HomeStyle? = entries.firstOrNull { it.value == value }
    }
}
