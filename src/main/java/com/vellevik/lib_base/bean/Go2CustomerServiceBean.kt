/*
 * Holds one immutable set of user identity, card display fields (titles, image, price, attributes,
 * tags) and two string maps. Every field is nullable and defaults to null, so callers supply only
 * what they need.
 */
package com.vellevik.lib_base.bean

data class Go2CustomerServiceBean @JvmOverloads constructor(
     val accessId: String? = null,
     val userName: String? = null,
     val userId: String? = null,
     val title: String? = null,
     val subTitle: String? = null,
     val img: String? = null,
     val target: String? = null,
     val showCardInfoMsg: String? = null,
     val price: String? = null,
     val otherTitleOne: String? = null,
     val otherTitleTwo: String? = null,
     val otherTitleThree: String? = null,
     val autoCardSend: String? = null,               //是否自动发卡片
     val cardID: String? = null,                   //卡片id
     val attrOne: NewCardInfoAttrs? = null,
     val attrTwo: NewCardInfoAttrs? = null,
     val tags: List<NewCardInfoTags>? = null,
     val agentId: String? = null,
     val otherObject: HashMap<String, String>? = null,      //其他自定义参数
     val useUserLabels: Boolean? = null,
     val userLabels: HashMap<String, String>? = null,        //访客信息标签
)
