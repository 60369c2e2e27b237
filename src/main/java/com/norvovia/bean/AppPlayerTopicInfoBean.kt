/*
 * Carries the playback settings for one live or replayed stream as a data record that Android can
 * pass between components as a Parcelable. Most fields are read-only and default to null, zero or
 * false, so callers set only what they have. The last five fields (player sources, topic URL and
 * ID, auto-play, response data) are var and can change after construction.
 */
package com.norvovia.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the parcel write and read from these constructor properties. JvmOverloads
 * gives Java callers shorter constructors that default the trailing arguments. Because this is a
 * data class, changing a var field also changes equals and hashCode.
 */
@Parcelize
data class AppPlayerTopicInfoBean @JvmOverloads constructor(
    val streamId: String? = null,
    val streamSource: String? = null,
    val videoNetUrl: String? = null,
    val videoSrc: String? = null,
    val videoType: Int = 0, // 1:视频直播；2:视频回放
    val videoSourceType: Int = 0, // 用于指定直播源来源类型，1:本地推流 2:视频直播源 3:普通观摩通道,4:双绿幕通道
    val playStaticUrl: String? = null,
    val playUrl: String? = null,
    val cloudPlayUrl: String? = null,
    val playerUseHls: Boolean = false,
    val playBackUrl: String? = null,
    val playBackType: Int = 0,
    val playBackHls: String? = null,
    val liveStatus: String? = null, //直播状态：0录播视频，1直播中.。2断开连接。3 空闲
    val cover: String? = null,
    val liveCover: String? = null,
    val playerUseVzanPlayer: Int = 0, //  直播流连播放器，0=默认播放器，1=webrtc，2=ws-flv
    val webrtcPlayUrl: String? = null, // 播放器属性，webrtc播放的url
    val isCanWebRTCPlay: Boolean = false, // 播放器属性，直播 是否支持webrtc播放
    val openWebrtc: Int = 0, // 播放器属性，直播 是否支持webrtc播放
    val webrtcStatus: Int = 0, //  直播状态 是否支持webrtc 动态检测支持状态（与直播状态分开）
    val isEnPlayBackM3u8: Boolean = false, //是否m3u8， 回放地址是否改为m3u8放式 1已改，0未改,
    val isOpenSafeLink: Boolean = false, //云录回放地址是否隐直保护 0-否，1-是
    val isHlsSafeLink: Boolean = false, //是否hls安全链接 0-否，1-是
    val flvPlayUrl: String? = null, // 器属性：ws-flv播放的url
    val mHost: String? = null,  //	mHost	服务器信息
    val isFreeLiveDeadline: Boolean = false, //	isFreeLiveDeadline	试用是否到期
    val isOpenHD: Boolean = false,  //	isOpenHD	是否启用视看高清
    val iszip: Boolean = false,  //	iszip	是否压缩：true压缩，false不压缩
    val playBackShow: Int = 0, //	  是否显示点播按钮： 0不显示，1显示
    val isPlayerSwitch: Boolean = false,
    val isPlayLine: Boolean = false,
    val rtmpUrl: String? = null,
    var playerSources: List<PlayerSources>? = null,
    val isScreen: Int = 0,
    var topicUrl: String? = null,
    var topicId: String? = null,
    var isAutoPlay: Boolean = false,
    var responseData: String? = null
) :
    Parcelable
