/*
 * Holds the page address and the show-address flag in plain fields; showUrl starts true and
 * topicUrl null. An activity and fragment that get this model from the same store read what the
 * other set.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.base.BaseViewModel

/**
 * 协议页（PrivacyPolicyActivity 与其中的 PrivacyPolicyFragment 共用）：要打开的地址与是否显示地址栏。
 */
class PrivacyPolicyViewModel : BaseViewModel() {
    private var topicUrl: String? = null
    private var showUrl: Boolean = true

    fun setTopicUrl(url: String?) {
        topicUrl = url
    }

    fun getTopicUrl(): String? = topicUrl

    fun setShowUrl(show: Boolean) {
        showUrl = show
    }

    fun getShowUrl(): Boolean = showUrl
}
