/*
 * Carries mall and shop on/off flags, URLs and shop identity as Gson-parsed nullable fields, each
 * null when its key is absent.
 */
package com.vellevik.lib_base.bean

import com.google.gson.annotations.SerializedName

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
    @SerializedName("Id")
    val id: String? = null,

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
    @SerializedName("Name")
    val name:String? = null,
    /**
     * 商品logo
     */
    @SerializedName("LogoImg")
    val logoImg:String? = null
)
