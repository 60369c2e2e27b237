/*
 * Holds an audit status, remark, inviter name and jump URL; status starts as pending.
 */
package com.norvovia.bean

data class BusinessManagerInfoBean(
    var status: String? = "1",//1 待审核 2 审核通过 3 审核不通过
    val auditRemark: String? = null,
    val inviteUserName: String? = null,
    val jumpUrl: String? = null,
)
