package vzan.live.chuan_shan_jia.bean

/**
 * One page of dramas and the number of dramas in all.
 */
data class ShortPlayListBean(
    val list: ArrayList<ShortPlayItemBean>? = null,
    val total: Int? = null
)
