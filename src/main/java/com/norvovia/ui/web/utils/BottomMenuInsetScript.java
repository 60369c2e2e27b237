/*
 * Builds a JavaScript snippet that pads a page wrapper by the menu's share of the screen width, so
 * native chrome does not cover content. calculatePercent turns slot counts into a percentage.
 * buildInsetScript embeds that percentage as CSS in a style element, which it creates, updates or
 * removes.
 */
package com.norvovia.ui.web.utils;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.text.StringsKt;

/**
 * 向 H5 注入底部内边距，避免页面内容被原生菜单或设备底部安全区遮挡。
 */
@StabilityInferred(parameters = 1)
public final class BottomMenuInsetScript {
    public static final int STABLE = 0;
    @org.jetbrains.annotations.NotNull()
    public static final com.norvovia.ui.web.utils.BottomMenuInsetScript INSTANCE = new BottomMenuInsetScript();
    /**
     * The script spells out this id and the selector below as literal text rather than reading
     * these constants, so each change must be made in both places.
     */
    @org.jetbrains.annotations.NotNull()
    public static final java.lang.String STYLE_ID = "vzan-native-bottom-menu-inset";
    @org.jetbrains.annotations.NotNull()
    public static final java.lang.String PADDING_SELECTOR = "html body #app .Fixup_wrapper.pb0";

    /**
     * Returns null when calculatePercent rejects the totals. Example: 1 of 5 slots gives 20.0,
     * emitted as 20.0vw plus two calc variants adding the bottom safe-area inset; CSS keeps the
     * last declaration the browser understands. A zero percent yields empty CSS, and the script
     * then removes any earlier style element. The script returns false in a child frame.
     */
    @org.jetbrains.annotations.Nullable()
    public final java.lang.String buildInsetScript(int menuSlots, int totalSlots) {
        java.lang.Double percent = calculatePercent(menuSlots, totalSlots);
        if (percent != null) {
            double value = percent;
            return StringsKt.trimIndent("\n            (function() {\n                if (!document.documentElement || window.top !== window) return false;\n                var style = document.getElementById('vzan-native-bottom-menu-inset');\n                var css = '"
                    + (value > 0.0
                    ? "html body #app .Fixup_wrapper.pb0 { padding-bottom: " + value
                    + "vw !important; padding-bottom: calc(" + value
                    + "vw + constant(safe-area-inset-bottom)) !important; padding-bottom: calc(" + value
                    + "vw + env(safe-area-inset-bottom)) !important; }" : "")
                    + "';\n                if (!css) {\n                    if (style && style.parentNode) style.parentNode.removeChild(style);\n                    return true;\n                }\n                if (!style) {\n                    style = document.createElement('style');\n                    style.id = 'vzan-native-bottom-menu-inset';\n                    style.type = 'text/css';\n                    (document.head || document.documentElement).appendChild(style);\n                }\n                if (style.textContent !== css) style.textContent = css;\n                return true;\n            })();\n        ");
        }
        return null;
    }

    /**
     * 菜单占位相对总占位的百分比；无菜单时为 0，总占位无效时为 null
     */
    @org.jetbrains.annotations.Nullable()
    public final java.lang.Double calculatePercent(int menuSlots, int totalSlots) {
        // This check runs before the totalSlots check, so no menu gives 0.0 even when totalSlots
        // is also invalid.
        if (menuSlots <= 0) {
            return 0.0;
        }
        if (totalSlots <= 0) {
            return null;
        }
        return (double) menuSlots / totalSlots * 100;
    }
}
