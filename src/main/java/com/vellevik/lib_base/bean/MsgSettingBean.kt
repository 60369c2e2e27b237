/*
 * Holds setting fields plus a nullable, mutable list of subscription entries.
 */
package com.vellevik.lib_base.bean

data class MsgSettingBean(val id: String? = null,var appid: String? = null,var liveStreamAlertEnable: String? = null,var liveSubscribe: MutableList<LiveSubscribeBean>? = null)
