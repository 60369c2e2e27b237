/*
 * Stores three page values that setPage replaces together, null arguments included; each getter
 * returns null until setPage has run.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.base.BaseViewModel

/**
 * 代理商中心页（AgentActivity 与其中的 AgentTbsFragment 共用）：页面地址、页面参数（代理商加密 id，
 * 写入页面 Cookie）与是否显示地址栏，由启动 Intent 给出。
 */
class AgentViewModel : BaseViewModel() {
    private var url: String? = null
    private var pageParams: String? = null
    private var showUrl: Boolean? = null

    fun setPage(url: String?, pageParams: String?, showUrl: Boolean?) {
        this.url = url
        this.pageParams = pageParams
        this.showUrl = showUrl
    }

    fun getUrl(): String? = url

    fun getPageParams(): String? = pageParams

    fun getShowUrl(): Boolean? = showUrl
}
