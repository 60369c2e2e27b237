package com.vellevik.lib_base.bean

/**
 * Every field defaults to null, so an absent flag is neither true nor false. Only mallOpen and
 * mallUrl can be reassigned.
 */
data class ShopSwitchBean(

    /**
     * mall商城是否開啟
     */
    var mallOpen: Boolean? = null,

    /**
     * mall商城的網址
     */
    var mallUrl: String? = null,

    /**
     * 商家ID
     */
    val Id: String? = null,

    /**
     * 商家商城是否開啟，
     */
    val shopOpen: Boolean? = null,

    /**
     * 商家網址
     */
    val shopUrl: String? = null,

    /**
     * 名稱
     */
    val Name:String? = null,
    /**
     * 商品logo
     */
    val LogoImg:String? = null
)
