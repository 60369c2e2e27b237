package vzan.live.chuan_shan_jia.bean

/**
 * 短剧积分配置
 */
data class PangolinPointsConfigBean @JvmOverloads constructor(
    val integralCount: Int? = 0,  //当前积分
    val isOpenIntegral: Boolean? = null,  //开启积分
    val title: String? = null  //标题
)
