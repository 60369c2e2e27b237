package vzan.live.chuan_shan_jia.bean

/**
 * One drama of the user's collection or unlock list.
 */
data class ShortPlayItemBean(
    val dramaId: String? = null,
    val dramaTitle: String? = null,
    val dramaCover: String? = null,
    val episode: Int? = null,
    val total: Int? = null
)
