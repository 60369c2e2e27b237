/*
 * Lets the user pick a recently watched live room from a list, or type a room id, and switches to
 * it through LiveRoomsSwitchUtils.doSwitch, returning the new id to the caller with RESULT_OK.
 * initData collects the view model's recent-rooms flow into the list adapter, and pull-to-refresh
 * reloads it. A list tap goes through switchToLiveRoom, which runs one switch at a time in
 * switchJob. It snapshots the login identity before the suspend call and accepts the result only
 * when the shared room-info flow and getZBId agree with the returned id. finish and onDestroy
 * cancel that job.
 */
package com.norvovia.ui.home

import android.content.Intent
import android.view.View
import androidx.activity.addCallback
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.drake.brv.utils.bindingAdapter
import com.drake.brv.utils.linear
import com.drake.brv.utils.setup
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.bean.LiveItemBean
import com.vellevik.lib_base.logging.AppAnalytics
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.databinding.ActivityShopLiveSwitchBinding
import com.norvovia.databinding.ItemShopLiveSwitchBinding
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.viewmodel.ShopLiveSwitchViewModel
import ext.setVisible
import ext.throttleClick
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.util.concurrent.CancellationException
import kotlin.reflect.typeOf
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ShopLiveSwitchActivity : BaseActivity<ShopLiveSwitchViewModel, ActivityShopLiveSwitchBinding>() {
    override fun getViewModelClass() = ShopLiveSwitchViewModel::class.java

    private val tag = "ShopLiveSwitchActivity"
    /**
     * Non-null while a list-triggered switch runs, which makes extra taps return early; the
     * coroutine's finally block sets it back to null.
     */
    private var switchJob: Job? = null

    /**
     * 是否显示"切换直播间"占位符布局
     */
    private var showPlaceholder: Boolean = false


    /**
     * Cancelling here makes the switch coroutine end in its CancellationException branch, and its
     * finally block skips resetting the UI because isFinishing is then true.
     */
    override fun finish() {
        switchJob?.cancel()
        super.finish()
    }

    override fun initData() {
        lifecycleScope.launch {
            // Each emission replaces the adapter's models, and a null or empty list shows the
            // empty image. finishRefresh stops the refresh spinner for both the first load and
            // pull-to-refresh.
            getViewModel().recentRoomsFlow.collect {
                getBinding().recyclerView.bindingAdapter.models = it
                getBinding().emptyImage.setVisible(it.isNullOrEmpty())
                getBinding().recyclerView.bindingAdapter.notifyDataSetChanged()
                getBinding().refreshLayout.finishRefresh()
            }
        }
        // Triggers the first load; its results arrive through the collector above.
        getViewModel().loadRecentWatchedLiveRooms()
    }

    override fun initView() {
        // Both system back and the back image end in finish, so a pending switch is cancelled
        // either way.
        onBackPressedDispatcher.addCallback(this) {
            finish()
        }
        getBinding().backImage.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        getBinding().refreshLayout.onRefresh {
            getViewModel().loadRecentWatchedLiveRooms()
        }
        getBinding().materialHeader.setColorSchemeColors(resources.getColor(R.color.color_main))
        getBinding().recyclerView.linear().setup {
            // Every LiveItemBean uses the same item layout
            val itemLayout: LiveItemBean.(Int) -> Int = { R.layout.item_shop_live_switch }
            // The adapter resolves item layouts by model type, so the same layout is registered in
            // interfacePool or typePool depending on whether LiveItemBean is an interface; the
            // cast fits the lambda to the pool's function type.
            if (Modifier.isInterface(LiveItemBean::class.java.modifiers)) {
                interfacePool[typeOf<LiveItemBean>()] = itemLayout as Any.(Int) -> Int
            } else {
                typePool[typeOf<LiveItemBean>()] = itemLayout as Any.(Int) -> Int
            }
            onClick(R.id.itemRootView) {
                // A null model or id is still tracked, with result "missing_id", and
                // switchToLiveRoom then rejects it with a toast.
                val liveBean = getModel<Any?>() as? LiveItemBean
                LogUtils.debug(tag, "onClick >>> ${liveBean?.id}")
                AppAnalytics.trackEvent(
                    "live_room.select",
                    mapOf(
                        "selectedZbId" to liveBean?.id,
                        "selectedZbName" to liveBean?.name,
                        "result" to if (liveBean?.id == null) "missing_id" else "selected"
                    ),
                    "navigation"
                )
                switchToLiveRoom(liveBean?.id)
            }
            onCreate {
                this@setup.onBind {
                    // Reuse the holder's binding, or bind the item view once and cache it
                    val binding = if (viewBinding == null) {
                        try {
                            ItemShopLiveSwitchBinding::class.java
                                .getMethod("bind", View::class.java)
                                .invoke(null, itemView)
                                .let { it as? ItemShopLiveSwitchBinding }
                                .also { viewBinding = it }
                        } catch (_: InvocationTargetException) {
                            null
                        }
                    } else {
                        viewBinding as? ItemShopLiveSwitchBinding
                    }

                    binding?.let {
                        val liveBean = getModel<Any?>() as? LiveItemBean
                        it.tvName.setText(liveBean?.name)
                        // An id of "123" shows as "ID 123"; a null or empty id shows nothing.
                        it.tvId.setText(liveBean?.id?.takeIf { id -> id.isNotEmpty() }?.let { id -> "ID $id" } ?: "")
                        Glide.with(it.ivLogo)
                            .load(liveBean?.logoImg)
                            .into(it.ivLogo)
                    }
                }
            }
        }
        getBinding().refreshLayout
            .setEnableLoadMore(false)
        // 根据 showPlaceholder 控制"切换直播间"占位符布局的显示/隐藏
        getBinding().switchLiveIdLayout.setVisible(showPlaceholder)
        // 设置直播间ID
        val currentInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
        // Prefills the manual field with the current room id from the shared flow, or leaves it
        // empty.
        val currentLiveId = currentInfo?.mShopSwitch?.id ?: ""
        getBinding().liveIdEdit.setText(currentLiveId)
        getBinding().switchRoomText.throttleClick {
            // This manual path calls doSwitch in its own coroutine, without switchJob or the
            // identity checks used for list taps, and treats any non-null result as success.
            val inputId = getBinding().liveIdEdit.text.toString().trim()
            if (inputId.isEmpty()) {
                return@throttleClick
            }
            showLoading("正在切换...")
            lifecycleScope.launch {
                val liveRoomInfo = LiveRoomsSwitchUtils.doSwitch(inputId)
                hideLoading()
                if (liveRoomInfo != null) {
                    ToastUtil.show("切换直播间成功！")
                    // Falls back to the typed id when the result carries no mShopSwitch id.
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_DATA_ID, liveRoomInfo.mShopSwitch?.id ?: inputId))
                    finish()
                } else {
                    ToastUtil.show("切换直播间失败！")
                }
            }
        }
    }

    override fun createViewBinding() = ActivityShopLiveSwitchBinding.inflate(layoutInflater)

    /**
     * Triple compares structurally, so a change to the user id, union id or audit flag while
     * doSwitch is suspended makes the snapshot unequal.
     */
    private fun buildSwitchOwner(): Triple<String, String, Boolean> {
        return Triple(
            VzanSPUtils.getUserId(),
            VzanSPUtils.getUnionId(),
            VzanSPUtils.isAuditVersion
        )
    }

    override fun onDestroy() {
        switchJob?.cancel()
        super.onDestroy()
    }

    /**
     * While switching, the list is disabled and dimmed to 0.6 alpha; both are restored when
     * switching ends.
     */
    private fun setSwitchingState(switching: Boolean) {
        if (switching) {
            showLoading("正在切换...")
        } else {
            hideLoading()
        }
        getBinding().recyclerView.isEnabled = !switching
        getBinding().recyclerView.alpha = if (switching) 0.6f else 1f
    }

    /**
     * 切换到指定直播间
     * @param inputId 直播间ID
     */
    private fun switchToLiveRoom(inputId: String?) {
        // Checks run in order: a switch already running, a closing screen, a blank id (with a
        // toast), then not logged in (silent).
        if (switchJob?.isActive == true) {
            return
        }
        if (isFinishing || isDestroyed) {
            return
        }
        val value = inputId?.trim().orEmpty()
        if (value.isEmpty()) {
            ToastUtil.showMessage("直播间id为空")
            return
        }
        if (!VzanSPUtils.isLoggedIn()) {
            return
        }
        val owner = buildSwitchOwner()
        setSwitchingState(true)
        switchJob = lifecycleScope.launch {
            try {
                val liveRoomInfo = LiveRoomsSwitchUtils.doSwitch(value)
                // Example: if the user logs out or changes account while doSwitch is suspended,
                // owner no longer equals the fresh snapshot, and the result is dropped without a
                // toast.
                if (!isActive || isFinishing || isDestroyed || owner != buildSwitchOwner() || !VzanSPUtils.isLoggedIn()) {
                    return@launch
                }
                // A null or blank id becomes null, which fails switchSucceeded.
                val targetZbId = liveRoomInfo
                    ?.mShopSwitch
                    ?.id
                    ?.takeIf { it.isNotBlank() }
                val currentInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
                val currentZbId = currentInfo?.mShopSwitch?.id
                // The returned info must equal the flow's current value, and the flow id and
                // getZBId must both match. Example: if the target id is "A" but getZBId() returns
                // "B", the failure toast is shown.
                val switchSucceeded = targetZbId != null &&
                    liveRoomInfo == currentInfo &&
                    currentZbId == targetZbId &&
                    LiveRoomsSwitchUtils.getZBId() == targetZbId
                if (!switchSucceeded) {
                    ToastUtil.showMessage("切换直播间失败，请稍后重试")
                    return@launch
                }
                setResult(RESULT_OK, Intent().putExtra(EXTRA_DATA_ID, targetZbId))
                finish()
            } catch (_: CancellationException) {
                // LifecycleScope cancellation should not be reported as a switching error.
            } catch (e: Exception) {
                // Only the exception's class name is logged.
                LogUtils.error(tag, "切换直播间失败: ${e.javaClass.simpleName}")
                if (!isActive || isFinishing || isDestroyed || owner != buildSwitchOwner()) {
                    return@launch
                }
                ToastUtil.showMessage("切换直播间失败，请稍后重试")
            } finally {
                // Clearing the job here allows the next tap. The loading state is reset only if
                // the screen is still alive.
                switchJob = null
                if (!isFinishing && !isDestroyed) {
                    setSwitchingState(false)
                }
            }
        }
    }

    /**
     * createIntent builds an explicit intent for this screen. A caller receiving RESULT_OK reads
     * the switched room id under EXTRA_DATA_ID.
     */
    companion object Launcher {
        /**
         * 创建Intent
         * @param activity FragmentActivity对象
         * @return Intent对象
         */
        fun createIntent(activity: FragmentActivity): Intent {
            return Intent(activity, ShopLiveSwitchActivity::class.java)
        }

        // Intent传递参数键名常量
        const val EXTRA_DATA_ID = "DATA_ID"// 直播间ID
    }

}
