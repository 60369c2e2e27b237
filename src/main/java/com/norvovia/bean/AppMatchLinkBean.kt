package com.norvovia.bean

/**
 * What a scanned code or share text matched (AppMatchLink): linkType "0".."6", the link to open and
 * the room or agent it names.
 */
data class AppMatchLinkBean @JvmOverloads constructor(
    var link: String? = null,
    val linkType: String? = null,
    val zbId: String? = null,
    val paramGroup: String? = null,
    val paramValue: String? = null,
    val linkAttr: HistoryTopicBean? = null,
    val ruleType: String? = null,
    val linkKey: String? = null,
    val topicId: String? = null,
    val anchorName: String? = null,
    val nickname: String? = null,
    val topicPic: String? = null,
    val bookUrl: String? = null,
    val jumpType: String? = null,
)
