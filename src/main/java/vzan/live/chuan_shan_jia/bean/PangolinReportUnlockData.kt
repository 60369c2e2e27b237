/*
 * Holds the report of unlocked episodes, listing the drama, the user, the live room and the
 * episode numbers; every field is nullable and defaults to null.
 */
package vzan.live.chuan_shan_jia.bean

import java.util.ArrayList

data class PangolinReportUnlockData @JvmOverloads constructor(
    val dramaCover: String? = null, //短剧封面
    val dramaId: String? = null,    //短剧id
    val dramaTitle: String? = null, //短剧标题
    val dramaDesc: String? = null,  //短剧简介
    val userId: String? = null,  //用户id
    val zbId: String? = null,  //直播间id
    val episodes: ArrayList<Int>? = null //集数
)
