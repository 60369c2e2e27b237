package com.norvovia.viewmodel

import androidx.compose.runtime.Immutable
import com.vellevik.lib_base.base.mvi.UiState
import com.norvovia.bean.DataBean
import com.norvovia.bean.FollowInfoBean
import com.norvovia.bean.GeneralizeruleBean
import com.norvovia.bean.InuseTemplateBean
import com.norvovia.bean.LiveRoomInfoBean
import com.norvovia.bean.NativeUserInfoBean
import com.norvovia.bean.SiteInfoModuleBean
import com.norvovia.bean.TempJsonBean

/**
 * 直播信息 UI 状态 - 纯不可变数据类
 */
@Immutable
data class LiveInfoUiState(
    val avatarUrl: String = "",
    val title: String = "",
    val userCount: String = "",
    val hotCount: String = "",
    val isFollowed: Boolean = false,
    val isOfficial: Boolean = false,
    val isVerified: Boolean = false,
    val isLoading: Boolean = false,
    val isContentReady: Boolean = false,
    val isRefreshing: Boolean = false,
    val inuseTemplateBean: InuseTemplateBean? = null,
    val tempJsonList: List<TempJsonBean> = emptyList(),
    val siteInfo: SiteInfoModuleBean? = null,
    val liveRoomInfo: LiveRoomInfoBean? = null,
    val themeColor: String? = null,
    val versionName: String? = null,           // 版本号
    val agentBindViewData: DataBean? = null,       // 代理绑定视图数据
    val showAgentBindView: Boolean = false,         // 是否显示代理绑定视图
    val isBindingAgentById: Boolean = false,        // 是否正在根据 ID 绑定代理
    val followInfo: FollowInfoBean? = null,          // 关注信息
    val isFollowInfoReady: Boolean = false,          // 关注信息是否已就绪
    val storeIsProtected: Boolean = false,           // 店铺是否受保护
    val isMember: Boolean = false,                   // 是否是会员
    val isMemberChecked: Boolean = false,            // 会员状态是否已加载完成
    val memberPopupShowRequestVersion: Int = 0,
    val generalizeRule: GeneralizeruleBean? = null,   // 推广规则
    val showBindActionSheet: Boolean = false,          // 显示绑定方式选择弹窗
    val showBindAgentIdPopup: Boolean = false,          // 显示绑定ID弹窗
    val zbid: String? = null,
    val pageBgType: Int = 0,           // 页面背景类型
    val pageBgColor: String = "#f8f9fa", // 页面背景色
    val pageBgImage: String = "",        // 页面背景图URL
    val pageBgShowType: Int = 0,
    val mNativeUserInfoBean: NativeUserInfoBean? = null, // 个人信息
    val hasUserInfo: Boolean = false,
    val memberPopupShown: Boolean = false,
    val isPageReady: Boolean = false,
    val needRefresh: Boolean = false,
    val pageVersion: Int = 0,
    val isDirectPlayerInit: Boolean = false,
    val isAppPageInit: Boolean = false,
    val loginJumped: Boolean = false,
    val isSubDataLoaded: Boolean = false,
    val isLiveRoomMatched: Boolean = false,
    val isHomeDataReady: Boolean = false,
) : UiState
