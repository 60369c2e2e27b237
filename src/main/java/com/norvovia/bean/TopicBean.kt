package com.norvovia.bean

import com.google.gson.annotations.SerializedName

/**
 * A topic (live session) as the home template and its index data carry it. The id comes as "id" or
 * "Id"; IdValue() gives whichever is set.
 */
data class TopicBean @JvmOverloads constructor(
    val id: String? = null,
    @SerializedName("Id") val upperId: String? = null,
    val title: String? = null,
    val types: Int? = null,
    val status: Int? = null,
    val isPv: Int? = null,
    val pv: Long? = null,
    val isGotoIntroduce: Boolean? = null,
) {
    fun IdValue(): String? = id ?: upperId
}
