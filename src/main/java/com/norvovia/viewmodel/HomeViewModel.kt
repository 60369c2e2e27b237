/*
 * Backs the home screen. Each request method launches a coroutine, calls AppManager, and publishes
 * the result on one of the shared or state flows, showing a toast for server messages on failure.
 * Push subscription work runs through getMsgSetting and saveMsgSetting, which read and write the
 * message setting both on the server and in VzanSPUtils and adjust push tags. Topic loading, room
 * switching and owner refresh share the single topicJob slot, so starting one cancels the one
 * before. The account triple in lastTriple is compared on every refresh or audit-version signal,
 * and only a change cancels work and reloads the room owner.
 */
package com.norvovia.viewmodel

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import cn.jpush.android.api.JPushInterface
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.bean.LiveSubscribeBean
import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.utils.GsonUtils
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.SPUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import com.norvovia.bean.ApplyWindowInsetsBean
import com.norvovia.bean.BroadcastReminderSwitchBean
import com.norvovia.bean.BusinessManagerInfoBean
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.bean.JdtAreaBean
import com.norvovia.bean.JdtCategoryBean
import com.norvovia.bean.JdtShopLinkBean
import com.norvovia.bean.recordsBean
import com.norvovia.dialog.MessageDialog
import com.norvovia.dialog.PushDialog
import com.norvovia.utils.JPushNotificationUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class HomeViewModel : BaseViewModel() {

    /**
     * Each flow is built lazily on first access. The shared flows are created with no replay, so a
     * value emitted while nothing is collecting is dropped; pages must be collecting before they
     * trigger a request.
     */
    private val _subscriptionSharedFlow by lazy { MutableSharedFlow<Boolean>() }
    val subscriptionSharedFlow: MutableSharedFlow<Boolean> get() = _subscriptionSharedFlow

    private val _recentHistorySharedFlow by lazy { MutableSharedFlow<List<HistoryTopicBean>>() }
    val recentHistorySharedFlow: MutableSharedFlow<List<HistoryTopicBean>> get() = _recentHistorySharedFlow

    private val _historyListSharedFlow by lazy { MutableSharedFlow<List<HistoryTopicBean>>() }
    val historyListSharedFlow: MutableSharedFlow<List<HistoryTopicBean>> get() = _historyListSharedFlow



    private val _liveUrlSharedFlow by lazy { MutableSharedFlow<String>() }
    val liveUrlSharedFlow: MutableSharedFlow<String> get() = _liveUrlSharedFlow


    private val _historyTopicSharedFlow by lazy { MutableSharedFlow<HistoryTopicBean>() }
    val historyTopicSharedFlow: MutableSharedFlow<HistoryTopicBean> get() = _historyTopicSharedFlow

    private val _applyInsetsSharedFlow by lazy { MutableSharedFlow<ApplyWindowInsetsBean>() }
    val applyInsetsSharedFlow: MutableSharedFlow<ApplyWindowInsetsBean> get() = _applyInsetsSharedFlow

    // Error messages of the list requests, for the page to show.
    val errorMessageFlow: MutableSharedFlow<String> by lazy { MutableSharedFlow<String>() }

    private val _recordsSharedFlow by lazy { MutableSharedFlow<List<recordsBean>>() }
    val recordsSharedFlow: MutableSharedFlow<List<recordsBean>> get() = _recordsSharedFlow
    private val _categorySharedFlow by lazy { MutableSharedFlow<List<JdtCategoryBean>>() }
    val categorySharedFlow: MutableSharedFlow<List<JdtCategoryBean>> get() = _categorySharedFlow
    private val _areaSharedFlow by lazy { MutableSharedFlow<List<JdtAreaBean>>() }
    val areaSharedFlow: MutableSharedFlow<List<JdtAreaBean>> get() = _areaSharedFlow
    /**
     * A state flow rather than a shared flow: it keeps the latest link for late collectors, starts
     * at null, and does not notify again when an equal value is emitted.
     */
    private val _shopLinkSharedFlow by lazy { MutableStateFlow<JdtShopLinkBean?>(null) }
    val shopLinkSharedFlow: MutableStateFlow<JdtShopLinkBean?> get() = _shopLinkSharedFlow
    /**
     * Starts from a placeholder bean, and businessManagerInfo falls back to the same placeholder
     * on failure, so collectors never see the initial null.
     */
    private val _managerInfoSharedFlow by lazy { MutableStateFlow<BusinessManagerInfoBean?>(BusinessManagerInfoBean("1")) }
    val managerInfoSharedFlow: MutableStateFlow<BusinessManagerInfoBean?> get() = _managerInfoSharedFlow

    /**
     * Default page arguments for loadJdtProjects, read at call time. Nothing in this class writes
     * them, so callers must keep them current.
     */
    var lastPageIndex: Int = -100
    var lastPageSize: Int = -100

    /**
     * Read once when the view model is built, and not re-read afterwards.
     */
    var manageHomeGridLayout: Boolean = VzanSPUtils.isManageHomeGridLayout()
    /**
     * The one slot shared by loadTopicByLiveUrl, openAfterRoomSwitch and refreshRoomOwner. Each of
     * them cancels the previous job before storing its own, so at most one of these loads is live
     * at a time.
     */
    private var topicJob: Job? = null
    var pendingUri: Uri? = null
    // The account (user, union id, audit flag) the pending topic request belongs to.
    internal var lastTriple: Triple<String, String, Boolean> = currentTriple()

    var firstFlag: Boolean = false
    var firstText: String? = ""
    var secondFlag: Boolean = false
    var secondText: String? = ""
    var thirdFlag: Boolean = false
    var thirdText: String? = ""
    var fourthFlag: Boolean = false
    var fourthText: String? = ""

    // One day in milliseconds
    val oneDayMillis: Long = 86400000L
    var currentPage: Int = 1

    /** 宿主是否在前台：H5 标签页据此决定切换直播间后立即加载，还是等恢复后再加载 */
    var pageResumed: Boolean = false

    /** 宿主暂停期间延后加载的地址：商城首页、商城、消息页 */
    var pendingUrl: String = ""
    var pendingShopUrl: String = ""
    var pendingMessageLink: String = ""

    /**
     * Both signals lead to the same check. refreshRoomOwner returns early unless the account
     * triple changed, so repeated signals for the same account cost nothing. lastTriple is
     * declared above this block, so it is already set when a collector first runs.
     */
    init {
        viewModelScope.launch {
            VzanSPUtils.refreshFlow.collect {
                refreshRoomOwner()
            }
        }


        viewModelScope.launch {
            LiveRoomsSwitchUtils.mAuditVersionFlow.collect {
                refreshRoomOwner()
            }
        }
    }

    /**
     * Calls dismissLoading without showing loading itself, which clears any loading a caller
     * started. A null body counts as the switch being off, so getMsgSetting runs only when the
     * server reports true.
     */
    fun getAppBroadcastReminderSwitch() {
        viewModelScope.launch {
            val params = HashMap<String, String>()
            LiveRoomsSwitchUtils.getZBId()?.let { params[""] = it }
            val result = AppManager.getAppBroadcastReminderSwitch(params)
            dismissLoading()

            if (result.isSuccess) {
                val data: BroadcastReminderSwitchBean? = result.dataBean
                if (data?.appBroadcastReminderSwitch==true) {
                    getMsgSetting()
                }
            } else {
                result.msg?.let { ToastUtil.show(it) }
            }
        }
    }

    /**
     * A null setting fails at once, without loading or a request. Otherwise the call shows loading
     * and waits for the server, then on success stores the setting locally, optionally refreshes
     * viewing history, and reports successStatus.
     */
    fun saveMsgSetting(
        msgSettingBean: MsgSettingBean?,
        callback: ((HomeTopicSubscriptionResult) -> Unit)? = null,
        successStatus: HomeTopicSubscriptionStatus = HomeTopicSubscriptionStatus.SUBSCRIBED,
        syncViewHistory: Boolean = true
    ) {
        if (msgSettingBean == null) {
            callback?.invoke(
                HomeTopicSubscriptionResult(
                    HomeTopicSubscriptionStatus.FAILED,
                    message = "订阅设置为空"
                )
            )
            return
        }

        showLoading()

        viewModelScope.launch {
            val params = HashMap<String, Any>()
            params["appid"] = "xiaodandian"
            params["msgSetting"] = msgSettingBean
            // The server receives a copy whose appid is overwritten with the fixed value. The bean
            // stored locally below is the caller's original, not this copy.
            val result = AppManager.saveMsgSetting(GsonUtils.toJson2(msgSettingBean.copy(appid = params["appid"] as String)))
            dismissLoading()

            if (result.isSuccess) {
                VzanSPUtils.saveMsgSetting(msgSettingBean)

                if (syncViewHistory) {
                    // subId 2 keeps getTopicViewingHistory from showing its own loading.
                    getTopicViewingHistory(2, 0)
                }

                // Called only in the success branch, so isSubscribed is always true here. The
                // callback runs before the success toast.
                callback?.invoke(
                    HomeTopicSubscriptionResult(
                        status = successStatus,
                        isSubscribed = result.isSuccess,
                        message = result.msg.orEmpty()
                    )
                )

                ToastUtil.show("设置成功")
            } else {
                // On failure the server message goes only to the callback; no toast is shown.
                callback?.invoke(
                    HomeTopicSubscriptionResult(
                        HomeTopicSubscriptionStatus.FAILED,
                        message = result.msg.orEmpty()
                    )
                )
            }
        }
    }

    /**
     * Every completed request emits exactly one list. A success with no body and a failure both
     * emit an empty list, so a collector can always clear its loading state.
     */
    fun getJdtAreaList() {
        viewModelScope.launch {
            val result = AppManager.getJdtAreaList()
            if (result.isSuccess) {
                result.dataBean?.apply { _areaSharedFlow.emit(this) }
                    ?: _areaSharedFlow.emit(emptyList())
            } else {
                _areaSharedFlow.emit(emptyList())
                result.msg?.apply { ToastUtil.show(this) }
            }
        }
    }

    fun getJdtCategoryList() {
        viewModelScope.launch {
            val result = AppManager.getJdtCategoryList()
            if (result.isSuccess) {
                result.dataBean?.apply { _categorySharedFlow.emit(this) }
                    ?: _categorySharedFlow.emit(emptyList())
            } else {
                _categorySharedFlow.emit(emptyList())
                result.msg?.apply { ToastUtil.show(this) }
            }
        }
    }

    /**
     * pageIndex is sent as given, while pageNo and pageSize are turned into strings. Loading is
     * shown before the request and dismissed when the request returns.
     */
    fun loadJdtProjects(pageIndex: String, pageNo: Int = lastPageIndex, pageSize: Int = lastPageSize) {
        showLoading()
        viewModelScope.launch {
            val params = HashMap<String, String?>()
            params["pageIndex"] = pageIndex
            params["pageSize"] = pageSize.toString()
            params[""] = pageNo.toString()
            val result = AppManager.getJdtProjectList(params)

            dismissLoading()
            if (result.isSuccess) {
                // Records come from inside the paged body. A missing body or a missing records
                // list both become an empty list.
                result.dataBean?.records?.apply { _recordsSharedFlow.emit(this) }
                    ?: _recordsSharedFlow.emit(emptyList())
            } else {
                _recordsSharedFlow.emit(emptyList())
                result.msg?.apply { ToastUtil.show(this) }
            }
        }
    }

    fun getJdtShopLink() {
        viewModelScope.launch {
            val result = AppManager.getJdtShopLink()
            // isok must be exactly true; false and null both take the toast path and leave the
            // current link unchanged.
            if (result.isok != true) {
                result.msg?.apply { ToastUtil.show(this) }
            } else {
                // May emit null when the body is missing, which resets collectors to the initial
                // state.
                _shopLinkSharedFlow.emit(result.dataBean)
            }
        }
    }


    /**
     * Declining keeps the subscription and reports SUBSCRIBED with isSubscribed set, and no
     * request is sent. Only confirming goes on to cancel on the server.
     */
    private fun showSubscribeDialog(
        activity: FragmentActivity,
        topicId: String?,
        callback: (HomeTopicSubscriptionResult) -> Unit
    ) {
        MessageDialog.showMessage(
            context = activity,
            title = "",
            message = "是否要取消接收当前直播间的通知栏推送？",
            // The dialog's left button is its cancel button, the right one its confirm button.
            cancelText = "",
            confirmText = "",
            onCancel = {
                callback(
                    HomeTopicSubscriptionResult(
                        HomeTopicSubscriptionStatus.SUBSCRIBED,
                        isSubscribed = true
                    )
                )
            },
            onConfirm = {
                cancelTopicSubscription(topicId, callback)
            }
        )
    }

    /**
     * Only two outcomes leave the dialog. The negative button first restores push if it was
     * stopped. Then, when requestSystem is false, it sends the user to the notification channel
     * settings if needed and reports SUBMITTED without saving anything; otherwise it saves the
     * chosen settings. Dismissing reports CANCELLED.
     */
    fun showPushDialog(
        activity: FragmentActivity, topicId: String? = null,
        callback: ((HomeTopicSubscriptionResult) -> Unit)? = null,
    ) {
        PushDialog.newInstance(
            listener = object : PushDialog.PushActionListener {
                override fun onNegativeButtonClick(settings: MsgSettingBean?, requestSystem: Boolean) {
                    if (JPushInterface.isPushStopped(AppContextHolder2.getContext())) {
                        JPushInterface.resumePush(AppContextHolder2.getContext())
                        // Push resumed: register this device's tags with it again.
                        viewModelScope.launch {
                            JPushNotificationUtils.setTags()
                        }
                    }

                    if (!requestSystem) {
                        if (!JPushNotificationUtils.isChannelEnabled()) {
                            JPushNotificationUtils.openNewMsgSystemNotification(
                                activity,
                                JPushNotificationUtils.JPushChannelId
                            )
                        }

                        callback?.invoke(
                            HomeTopicSubscriptionResult(
                                status = HomeTopicSubscriptionStatus.SUBMITTED,
                                message = "请在系统设置中开启通知权限"
                            )
                        )
                    } else {
                        // Uses saveMsgSetting's defaults: success reports SUBSCRIBED, and viewing
                        // history is refreshed.
                        saveMsgSetting(settings, callback)
                    }
                }

                override fun onCancel() {
                    callback?.invoke(HomeTopicSubscriptionResult(HomeTopicSubscriptionStatus.CANCELLED))
                }
            },
            topicId,
        ).show(activity.supportFragmentManager, "PushDialog")
    }

    /**
     * Reconciles the server's message setting with push tags for the current room. An exception
     * from the request only dismisses loading, and a failed response only toasts, so in both cases
     * nothing is emitted.
     */
    fun getMsgSetting() {
        viewModelScope.launch {
            val params = HashMap<String, String>()
            params["appid"] = "xiaodandian"
            val result = try { AppManager.getMsgSetting(params) } catch (e: Exception) { dismissLoading(); return@launch }
            dismissLoading()
            if (result.isSuccess) {
                val msgSettingBean = result.data
                msgSettingBean?.apply {
                    VzanSPUtils.saveMsgSetting(this)
                    // With alerts off (or unset), all tags under sequence 1 are cleared and true
                    // is emitted.
                    if (liveStreamAlertEnable == "0" || liveStreamAlertEnable == null) {
                        JPushInterface.cleanTags(AppContextHolder2.getContext(), 1)
                        _subscriptionSharedFlow.emit(true)
                        return@launch
                    }
                    var isRoomSubscribed = false
                    // With a non-empty subscription list, the current room counts as subscribed
                    // only if one of its entries carries flag "1". A null room id leaves it
                    // unsubscribed. For example, entries [{A,"1"},{B,"0"}] with room B give false,
                    // so true is emitted.
                    if (!liveSubscribe.isNullOrEmpty()) {
                        val zbId = LiveRoomsSwitchUtils.getZBId()
                        if (zbId != null) {
                            liveSubscribe?.forEach { item ->
                                if (item.zbId == zbId && item.subscribeFlag == "1") {
                                    isRoomSubscribed = true
                                }
                            }
                        }
                        JPushNotificationUtils.setTags(false)
                        if (!isRoomSubscribed) {
                            _subscriptionSharedFlow.emit(true)
                            return@launch
                        }

                        // A subscribed room emits true only when the notification channel is
                        // disabled. If the channel is on, nothing is emitted.
                        if (!JPushNotificationUtils.isChannelEnabled()) {
                            _subscriptionSharedFlow.emit(true)
                        }
                        return@launch
                    }
                    LogUtils.debug("")
                    // An empty or missing list means the current room is auto-subscribed. The room
                    // id becomes the only tag, a flag "1" entry is appended, and the setting is
                    // saved back, which shows loading and refreshes history but emits nothing
                    // here. With no room id, nothing happens.
                    LiveRoomsSwitchUtils.getZBId()?.let { zbId ->
                        val set = HashSet<String>()
                        set.add(zbId)
                        JPushInterface.setTags(AppContextHolder2.getContext(), 1, set)

                        if (liveSubscribe == null) {
                            liveSubscribe = ArrayList()
                        }
                        liveSubscribe?.add(LiveSubscribeBean(zbId = zbId, subscribeFlag = "1"))
                        saveMsgSetting(this)
                    }
                } ?: run {
                    // A success with no setting body also emits true.
                    _subscriptionSharedFlow.emit(true)
                }
            } else {
                result.msg?.apply { ToastUtil.show(this) }
            }
        }
    }

    /**
     * Loading and server toasts happen only for subId 1. Other values fetch quietly but still
     * dismiss loading. A failure emits an empty list, and so does a success with no body.
     */
    fun getTopicByVouch(subId: Int, topicType: Int) {
        if (subId == 1) {
            showLoading()
        }

        viewModelScope.launch {
            val params = HashMap<String, String?>()
            params["limit"] = "10"
            params["subId"] = subId.toString()
            params["topicType"] = topicType.toString()

            val result = AppManager.getTopicByVouch(params)
            dismissLoading()

            if (result.isSuccess) {
                _recentHistorySharedFlow.emit(result.dataBean ?: emptyList())
            } else {
                result.msg?.apply {
                    if (subId == 1) {
                        ToastUtil.show(this)
                    }
                }
                _recentHistorySharedFlow.emit(emptyList())
            }
        }
    }

    fun loadTopicByLiveUrl(
        url: String, topicType: Int, topicId: String? = null,
        host: FragmentActivity,
    ) {
        // A closing host gets nothing started, and the previous topic job is left running.
        if (host.isFinishing || host.isDestroyed) {
            return
        }
        topicJob?.cancel()

        // The account, room id and request version are captured now, before the coroutine starts,
        // so the load can be checked against the state at the moment it was requested.
        val onTriple = currentTriple()
        val ZBId = LiveRoomsSwitchUtils.getZBId()
        val requestVersion = LiveRoomsSwitchUtils.requestVersion
        lastTriple = onTriple
        showLoading()
        // Runs in the host's lifecycle scope, so the load ends with the activity as well as when a
        // newer topic job replaces it.
        topicJob = host.lifecycleScope.launch {
            loadTopicInfoByLiveUrl(
                url = url,
                expectedOwner = onTriple,
                sourceRoomId = ZBId,
                sourceVersion = requestVersion,
                type = topicType,
                fallbackZbId = topicId,
                launchActivity = host
            )
        }
    }
    /**
     * A successful but empty list is handled like a failure: any server message is toasted and an
     * empty list is emitted. topicId is not sent.
     */
    fun getTopicViewingHistory(subId: Int, topicId: Int) {
        if (subId == 1) {
            showLoading()
        }

        viewModelScope.launch {
            val params = HashMap<String, String?>()
            params["limit"] = "10"
            params["subId"] = subId.toString()

            val result = AppManager.getTopicViewingHistory(params)
            dismissLoading()
            val list = result.dataBean
            if (result.isSuccess && !list.isNullOrEmpty()) {
                _historyListSharedFlow.emit(list)
            } else {
                result.msg?.apply { ToastUtil.show(this) }

                _historyListSharedFlow.emit(emptyList())
            }
        }
    }

    fun isFullscreen() {
        showLoading()

        viewModelScope.launch {
            val params = HashMap<String, String>()
            // The stored cookie value is sent, or an empty string when none is stored.
            params["cookieVal"] = SPUtils.getString("vz_encryid", "")
            val result = AppManager.isFullscreen(params)
            dismissLoading()

            if (result.isSuccess) {
                // Only an explicit true enables full screen; a null value or a failed request both
                // store false.
                VzanSPUtils.setH5FullScreen(result.dataObj == true)
            } else {
                VzanSPUtils.setH5FullScreen(false)
            }
        }
    }

    fun isTopicJobActive(): Boolean {
        return topicJob?.isActive == true
    }

    fun businessManagerInfo() {
        viewModelScope.launch {
            val result = AppManager.businessManagerInfo()
            if (result.isok == true) {
                _managerInfoSharedFlow.emit(result.dataBean)
            } else {
                result.msg?.apply { ToastUtil.show(this) }
                _managerInfoSharedFlow.emit(BusinessManagerInfoBean("1"))
            }
        }
    }

    fun openAfterRoomSwitch(
        liveUrl: String?,
        host: FragmentActivity,
        action: () -> Unit
    ) {
        // Requires a live host and a logged-in user; otherwise nothing is cancelled or started.
        if (host.isFinishing || host.isDestroyed || !VzanSPUtils.isLoggedIn()) {
            return
        }
        topicJob?.cancel()

        val onTriple = currentTriple()

        lastTriple = onTriple
        // A blank or null URL selects switch-only mode, and the same value is passed on as the
        // room id.
        val autoShowDialog = liveUrl.isNullOrBlank()
        topicJob = host.lifecycleScope.launch {
            openAfterRoomSwitch(
                switchOnly = autoShowDialog,
                host = host,
                zbId = liveUrl,
                expectedOwner = onTriple,
                model = this@HomeViewModel,
                action = action
            )
        }
    }

    /**
     * Returns early while the user id, union id and audit flag all still match. Any change is
     * recorded first, and the running topic job is cancelled even when the user is now logged out.
     */
    fun refreshRoomOwner() {

        val onTriple = currentTriple()
        if (onTriple == lastTriple) {
            return
        }

        val isAuditChanged = onTriple.third!=(lastTriple.third)
        lastTriple = onTriple
        topicJob?.cancel()

        if (!VzanSPUtils.isLoggedIn()) {
            return
        }

        // The room id is read before clear() below runs, so an account change that also flips the
        // audit flag off still reloads the room that was current. In audit mode the target is
        // always empty.
        val targetBroadcasterId = if (onTriple.third) {
            ""
        } else {
            val current = LiveRoomsSwitchUtils.getZBId()
            if (current.isNotBlank()) current else ""
        }

        if (isAuditChanged) {
            LiveRoomsSwitchUtils.clear()
        }

        topicJob = viewModelScope.launch {
            refreshRoomOwner(targetBroadcasterId)
        }
    }

    fun cancelTopicJob(){
        topicJob?.cancel()
    }


    /**
     * A null topic id is passed on as an empty string.
     */
    private fun cancelTopicSubscription(
        topicId: String?,
        callback: (HomeTopicSubscriptionResult) -> Unit
    ) {
        viewModelScope.launch {
            cancelLiveSubscription(topicId.orEmpty(), callback)
        }
    }

    /**
     * A blank topic id fails at once with an empty message. Cancelling goes through the
     * confirmation dialog first, while subscribing starts the request directly in the view model
     * scope.
     */
    fun requestTopicSubscription(
        activity: FragmentActivity,
        topicId: String,
        cancel: Boolean,
        callback: (HomeTopicSubscriptionResult) -> Unit
    ) {
        if (topicId.isBlank()) {
            callback(
                HomeTopicSubscriptionResult(
                    HomeTopicSubscriptionStatus.FAILED,
                    message = ""
                )
            )
            return
        }

        if (cancel) {
            showSubscribeDialog(activity, topicId, callback);
        } else {
            viewModelScope.launch {
                requestTopicSubscription(callback, this@HomeViewModel, activity, topicId)
            }

        }
    }


    /**
     * The key that refreshRoomOwner compares. Triple equality means a change in any one of the
     * three values counts as a new owner.
     */
    private fun currentTriple(): Triple<String, String, Boolean> {
        return Triple(VzanSPUtils.getUserId(), VzanSPUtils.getUnionId(), VzanSPUtils.isAuditVersion)
    }
}
