/*
 * Holds optional contact, QR code, wording and consultant settings, plus a nested agent card, as
 * immutable data classes in which every property is nullable and defaults to null.
 */
package com.norvovia.bean

data class PrivateDomainTrafficSettingBean @JvmOverloads constructor(
    val id: Long? = null,
    val zbId: Long? = null,
    val contactType: Int? = null,
    val contactPhone: String? = null,
    val relatedPage: String? = null,
    val open: Boolean? = null,
    val qrCodeType: String? = null,
    val qrCodeUrl: String? = null,  // 二维码url
    val enLeadingWords: String? = null,  // 英文自然引流话术
    val title: String? = null,  // 标题
    val desc: String? = null,  // 描述
    val leadingWords: String? = null,  // 自然引流话术
    val alertActively: Boolean? = null,  // 是否提示文案
    val noticeText: String? = null,  // 提示文案
    val consultantSwitch: Boolean? = null,  // 自动推荐专属顾问开关
    val consultantPhone: String? = null,  // 推荐顾问默认电话
    val activelyType: Int? = null,  // 展示方式
    val detailsPage: Boolean? = null,  // 是否是详情页使用
    val agentCardDetail: AgentCardDetail? = null,
    val consultantName: String? = null  // 默认顾问名称
){
    /**
     * Nested rather than inner, so instances hold no reference to the outer bean; two cards are
     * equal only when all eight fields match.
     */
    data class AgentCardDetail @JvmOverloads constructor(
        val cardType: Int? = null,
        val wxName: String? = null,
        val wxId: String? = null,
        val corpId: String? = null,
        val userId: String? = null,
        val phone: String? = null,
        val agentName: String? = null,
        val agentPhone: String? = null
    )
}
