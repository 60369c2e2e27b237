/*
 * Bridge contract for video pages: a log sink and a statistics reporter.
 */
package com.norvovia.ui.web

/**
 * 视频播放页的 JS 桥：写日志，并把页面上报的播放统计交给统计上报器。
 */
interface VideoControlInterface {
    fun log(message: String)

    fun getStatReporter(): StatReporter

    /**
     * As a fun interface it can be supplied as a lambda.
     */
    fun interface StatReporter {
        fun report(statJson: String)
    }
}
