/*
 * Decides whether a custom pull-to-refresh may start by combining the native WebView's ability to
 * scroll up, the content height, and a top-of-page flag reported back by page JS. Each page load
 * gets a new navigation ID from onNavigationStart. describeState embeds that ID in the tracker
 * script, and updateTopState accepts a report only when its ID matches and no main-frame error is
 * marked. Reports from an earlier page therefore cannot unlock refresh on the current one. The
 * fields are volatile so reads see values that JS callbacks write.
 */
package com.norvovia.ui.web.utils

import com.vellevik.lib_base.utils.LogUtils

/**
 * H5自定义下拉刷新的JS校验类。
 * 通过 JS 校验 H5 页面的顶部状态。
 * 当原生WebView已无法继续向上滚动时，由H5回传 H5TopState 来进一步确认是否已处于 H5 顶部。
 */
class ScrollCheck(
    private val canScrollUp: () -> Boolean,
    private val contentHeight: () -> Int,
) {
    // H5回传给 Android 的状态暂存
    @Volatile
    private var h5AtTop: Boolean = false

    // 递增的页面导航ID。
    // 主要用来标记H5是不是已经切换到了下一个页面。
    // 作用：区分状态对应的是当前哪一个页面
    @Volatile
    private var navigationId: Long = 0L

    // 原生侧WebView主FrameError状态
    // true：表示页面加载发生一个严重错误，不再由H5自定义下拉刷新。
    // false：一切正常
    @Volatile
    private var mainFrameError = false

    /**
     * An error or a height of zero or less allows refresh at once, without checking the H5 state.
     * Otherwise both conditions must hold: H5 at top and native unable to scroll up. Example:
     * h5AtTop true with canScrollUp true gives false.
     */
    fun canRefresh(): Boolean {
        if (mainFrameError || contentHeight() <= 0) {
            return true
        }
        if (!h5AtTop) {
            return false
        }
        // 原生侧仍可向上滚动时不允许刷新
        val ret = canScrollUp()
        LogUtils.debug(
            "ScrollCheckJs ==>",
            "[hashCode:${hashCode()}][navigationId:$navigationId]" +
                    "[h5AtTop:$h5AtTop][mainFrameError:$mainFrameError]" +
                    "[canRefresh:$ret]",
        )
        return !ret
    }

    /*
    * 生成携带当前页面ID的 tracker JS，由JS回传H5顶部状态
    * */
    fun describeState(url: String?): String {
        // The script carries the ID current at build time; if onNavigationStart runs before its
        // report arrives, updateTopState ignores that report.
        val trackerJs = PullRefreshScript.INSTANCE.buildTrackerScript(navigationId)
        LogUtils.debug(
            "ScrollCheckJs ==>",
            "[hashCode:${trackerJs.hashCode()}][navigationId:$navigationId]" +
                    "[h5AtTop:$h5AtTop][mainFrameError:$mainFrameError][url = $url]",
        )
        return trackerJs
    }

    fun markMainFrameError() {
        mainFrameError = true
        LogUtils.debug(
            "ScrollCheckJs ==>",
            "[hashCode:${hashCode()}][navigationId:$navigationId]" +
                    "[h5AtTop:$h5AtTop][mainFrameError:$mainFrameError]",
        )
    }

    fun onNavigationStart(url: String? = null) {
        // 生成新的页面ID，标记新页面
        navigationId += 1L
        // 新页面默认不处于 H5 顶部
        h5AtTop = false
        // 开始新页面的加载，清除错误标记
        mainFrameError = false
        LogUtils.debug(
            "ScrollCheckJs ==>",
            "[hashCode:${hashCode()}][navigationId:$navigationId]" +
                    "[h5AtTop:$h5AtTop][mainFrameError:$mainFrameError][url = $url]",
        )
    }

    /**
     * Clears only the H5 flag and keeps the ID and error state. Refresh stays blocked until JS
     * reports top again, unless an error or zero height applies.
     */
    fun resetTopState() {
        h5AtTop = false
        LogUtils.debug(
            "ScrollCheckJs ==>",
            "[hashCode:${hashCode()}][navigationId:$navigationId]" +
                    "[h5AtTop:$h5AtTop][mainFrameError:$mainFrameError]",
        )
    }

    /**
     * Example: with navigationId 3, a report with expectedId 2 is dropped and h5AtTop is
     * unchanged. After markMainFrameError, every report is ignored until the next
     * onNavigationStart.
     */
    fun updateTopState(
        expectedId: Long,
        atTop: Boolean,
    ) {
        // 如果页面ID没变，错误也没有，则存储 H5 的 topState
        if (expectedId == navigationId && !mainFrameError) {
            h5AtTop = atTop
        }
        LogUtils.debug(
            "ScrollCheckJs ==>",
            "[hashCode:${hashCode()}][navigationId:$navigationId]" +
                    "[h5AtTop:$h5AtTop][mainFrameError:$mainFrameError]",
        )
    }

    /**
     * Property initializers run in declaration order, so this bridge is built after the state
     * fields above exist.
     */
    @Suppress("JavascriptInterface")
    val jsBridge = ScrollCheckJs(this)
}
