package com.norvovia.utils

import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.Color

object ColorUtils {
    /**
     * 使用 Kotlin 的 object 关键字创建一个单例对象。
     */

    fun parseColor(s: String?, defaultColor: Color): Color {
        /**
         * 定义一个成员函数 parseColor，它接受两个参数：
         * s: String? - 一个可为空的字符串，表示颜色的字符串表示。
         * defaultColor: Color - 在解析失败时返回的默认颜色。
         */

        val trimmed = s?.trim() ?: return defaultColor
        /**
         * 如果字符串为空，则返回默认颜色。
         */

        if (trimmed.isBlank()) return defaultColor

        return try {
            // Only a whole, lowercase rgb(r, g, b) or rgba(r, g, b, a) string matches; e.g.
            // "rgba(255, 128, 0, 0.5)" gives r=1, g≈0.502, b=0, a=0.5.
            val match = RGBA_REGEX.matchEntire(trimmed)
            if (match != null) {
                val r = match.groupValues[1].toInt() / 255f
                val g = match.groupValues[2].toInt() / 255f
                val b = match.groupValues[3].toInt() / 255f
                // Group 4 is empty for rgb(...); an unparsable alpha such as "0.5.1" falls back to
                // 1.
                val a = if (match.groupValues[4].isNotBlank()) {
                    match.groupValues[4].toFloatOrNull() ?: 1f
                } else {
                    1f
                }
                Color(r, g, b, a.coerceIn(0f, 1f))
            } else {
                // 使用 Android 的 Color 类解析颜色字符串，并将其转换为 Compose 的 Color。
                Color(AndroidColor.parseColor(trimmed))
            }
        } catch (e: Exception) {
            // 捕获异常并返回默认颜色
            defaultColor
        }
    }

    // 匹配 rgb 和 rgba 格式的颜色字符串
    private val RGBA_REGEX = Regex("""rgba?\(\s*(\d+)\s*,\s*(\d+)\s*,\s*(\d+)\s*(?:,\s*([\d.]+)\s*)?\)""")
}
