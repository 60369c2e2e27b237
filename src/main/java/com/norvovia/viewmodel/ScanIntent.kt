/*
 * Models the scan view's user actions as UiIntent values, so each action can be passed around as
 * an ordinary object. Actions that need input are data classes that carry that input. The rest are
 * singleton objects with no payload. Because the interface is sealed, a `when` over ScanIntent can
 * be checked exhaustively.
 */
package com.norvovia.viewmodel

import android.app.Activity
import com.vellevik.lib_base.base.mvi.UiIntent

sealed interface ScanIntent : UiIntent {
    /**
     * 处理扫码结果。
     */
    data class HandleScanResult(val scanResult: String, val region: String, val activity: Activity?) : ScanIntent

    /**
     * 绑定代理。
     */
    data class BindAgentById(val agentId: String) : ScanIntent

    /**
     * 查询积分商品。
     */
    data class CheckPointsProduct(val activityId: Int) : ScanIntent

    /**
     * 可见性变更。
     */
    data class VisitVisibilityChanged(val visible: Boolean) : ScanIntent

    /**
     * 点击扫码按钮。
     */
    data class ScanButtonClick(val region: String) : ScanIntent

    /**
     * Actions with no payload are singleton objects, so every occurrence of the same action is the
     * same instance and compares equal.
     */
    object CancelScan : ScanIntent

    object CheckLogin : ScanIntent

    object ClearCache : ScanIntent

    object CloseScan : ScanIntent

    object GetUserInfo : ScanIntent

    object LoadAgentInfo : ScanIntent

    object LoadVersion : ScanIntent

    object Logout : ScanIntent

    object OpenAbout : ScanIntent

    object OpenPrivacyPolicy : ScanIntent

    object OpenUserAgreement : ScanIntent

    object RefreshAccount : ScanIntent

    object ShowRegionPicker : ScanIntent

    object LoadLiveInfo : ScanIntent

    object RefreshLiveInfo : ScanIntent

    object Refresh : ScanIntent

    object LiveRoomInfoChanged : ScanIntent

    object UpdateMemberTemplate : ScanIntent

    object RefreshMemberStatus : ScanIntent

    object ToggleFollow : ScanIntent

    object HandleAgentBindView : ScanIntent

    object ClearLoading : ScanIntent

    object LoadStoreProtection : ScanIntent

    object SetReady : ScanIntent

    object ClearFlagBAndStartScan : ScanIntent

    object SetFlagSeven : ScanIntent

    object ClearFlagC : ScanIntent

    object ClearFlagD : ScanIntent

    object LiveRoomSwitch : ScanIntent

    object SwitchAgent : ScanIntent

    object OpenImBind : ScanIntent

    object PageShown : ScanIntent

    object PageHidden : ScanIntent

    object QuickAction : ScanIntent

    object AgentListClick : ScanIntent

    object MessageBoard : ScanIntent

    object Settings : ScanIntent
}
