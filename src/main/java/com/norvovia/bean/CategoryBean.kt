/*
 * One category record, where home reads typeName and goods categories read name.
 */
package com.norvovia.bean

data class CategoryBean @JvmOverloads constructor(
    val id: Int? = null,
    val typeName: String? = null, // 首页使用
    val name: String? = null, //商品分类使用
)
