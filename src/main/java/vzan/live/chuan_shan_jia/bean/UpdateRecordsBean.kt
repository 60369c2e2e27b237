package vzan.live.chuan_shan_jia.bean

/**
 * A watch record: the drama and the episode watched.
 */
data class UpdateRecordsBean(
    val dramaId: Long,
    val episode: Int
)
