package vzan.live.chuan_shan_jia.bean

/**
 * The signed-in user's short-drama settings: episodes unlocked per rewarded ad, free episodes and
 * seconds of watching before a watch record is reported.
 */
data class PangolinSignBean(
    val adversEpisodes: Int? = null,
    val freeEpisodes: Int? = null,
    val watchReportTime: Int? = null
)
