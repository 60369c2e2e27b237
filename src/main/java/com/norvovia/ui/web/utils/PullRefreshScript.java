/*
 * Generates JavaScript that reports, on every touch start, whether pull-to-refresh may begin. The
 * script stores one tracker on window, keyed by a caller-supplied token. It sends each result with
 * that token to the updateTopState function of the native object named by HANDLER_NAME, when that
 * function exists. The listener is capture-phase, so it sees touches before page handlers, and
 * passive, so it cannot cancel them.
 */
package com.norvovia.ui.web.utils;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.text.StringsKt;

/**
 * 负责生成下拉刷新需要注入到 H5 的 JavaScript 片段
 */
@StabilityInferred(parameters = 1)
public final class PullRefreshScript {
    public static final int STABLE = 0;
    @org.jetbrains.annotations.NotNull()
    public static final com.norvovia.ui.web.utils.PullRefreshScript INSTANCE = new PullRefreshScript();
    @org.jetbrains.annotations.NotNull()
    public static final java.lang.String LOG_TAG = "ScrollCheckJs ==>";
    /**
     * The generated script names this window object literally instead of reading the constant, so
     * a rename must be applied in both places.
     */
    @org.jetbrains.annotations.NotNull()
    public static final java.lang.String HANDLER_NAME = "VzanPullRefresh";

    /**
     * 生成仅负责追踪页面是否处于顶部的 JavaScript 片段
     */
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String buildTrackerScript(long token) {
        // Re-running with the same token returns true without reinstalling. A new token first
        // removes the old capture listener, so only one listener stays active. A touch reports
        // false when the root is scrolled beyond 1px. It also reports false when the touched
        // element or any ancestor, walking up to 100 steps along the composed path or through
        // shadow hosts, is a media, form, editable or dialog element, is scrolled beyond 1px, or
        // has a class or id token like modal or popup. Example: class 'van-popup
        // van-popup--bottom' matches, because 'popup' is bounded by '-' and a space. Any exception
        // makes the script return false.
        return StringsKt.trimIndent("\n        (function() {\n            'use strict';\n            try {\n                if (!document || !document.documentElement) return false;\n\n                var token = "
                + token
                + ";\n                var oldTracker = window.__vzanPullRefreshTracker;\n                if (oldTracker && oldTracker.token === token) return true;\n                if (oldTracker && oldTracker.handler) {\n                    document.removeEventListener('touchstart', oldTracker.handler, true);\n                }\n\n                var tracker = {\n                    token: token,\n                    lastState: null,\n                    handler: null\n                };\n\n                function isBlockedElement(element) {\n                    var tagName = (element.tagName || '').toLowerCase();\n                    if (tagName === 'iframe' || tagName === 'canvas' || tagName === 'video' ||\n                        tagName === 'input' || tagName === 'textarea' || tagName === 'select' ||\n                        element.isContentEditable) {\n                        return true;\n                    }\n\n                    var role = (element.getAttribute('role') || '').toLowerCase();\n                    var ariaModal = (element.getAttribute('aria-modal') || '').toLowerCase();\n                    if (tagName === 'dialog' || role === 'dialog' || ariaModal === 'true') {\n                        return true;\n                    }\n\n                    var className = typeof element.className === 'string' ? element.className : '';\n                    var marker = (className + ' ' + (element.id || '')).toLowerCase();\n                    return /(^|[\\s_-])(modal|popup|dialog|drawer|sheet|mask|overlay|popover)([\\s_-]|$)/i.test(marker);\n                }\n\n                function canRefresh(event) {\n                    var rootScrollTop = window.pageYOffset ||\n                        document.documentElement.scrollTop ||\n                        (document.body && document.body.scrollTop) || 0;\n                    if (rootScrollTop > 1) return false;\n\n                    var path = event.composedPath ? event.composedPath() : null;\n                    var element = path && path.length ? path[0] : event.target;\n                    var depth = 0;\n\n                    while (element && depth++ < 100) {\n                        if (element.nodeType === 1) {\n                            if (isBlockedElement(element)) return false;\n                            // scrollTop \u672c\u8eab\u8db3\u4ee5\u8bf4\u660e\u8be5\u7956\u5148\u5f53\u524d\u5df2\u7ecf\u53d1\u751f\u5185\u90e8\u6eda\u52a8\uff0c\n                            // \u65e0\u9700 getComputedStyle/getBoundingClientRect \u7b49\u5f3a\u5236\u5e03\u5c40\u8bfb\u53d6\u3002\n                            if ((element.scrollTop || 0) > 1) return false;\n                        }\n\n                        if (path && depth < path.length) {\n                            element = path[depth];\n                        } else {\n                            var rootNode = element.getRootNode ? element.getRootNode() : null;\n                            element = element.parentElement ||\n                                (rootNode && rootNode.host ? rootNode.host : null);\n                        }\n                    }\n                    return true;\n                }\n\n                tracker.handler = function(event) {\n                    var nextState = canRefresh(event);\n                    if (window.VzanPullRefresh && window.VzanPullRefresh.updateTopState) {\n                        window.VzanPullRefresh.updateTopState(token, nextState);\n                    }\n                };\n\n                document.addEventListener('touchstart', tracker.handler, {\n                    capture: true,\n                    passive: true\n                });\n                window.__vzanPullRefreshTracker = tracker;\n                return true;\n            } catch (_) {\n                return false;\n            }\n        })();\n    ");
    }
}
