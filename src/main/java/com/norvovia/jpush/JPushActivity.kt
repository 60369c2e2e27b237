/*
 * Handles a tap on a push notification by reading the payload from the intent data or the
 * JMessageExtra extra, clearing the badge, reporting the open and routing to a page before
 * finishing itself. When there is a room id, the user is logged in and HomeActivity is on the
 * stack, it first switches live rooms in a coroutine. It then navigates only if a room came back
 * and the user id, union id and audit flag are unchanged. Otherwise it navigates at once, and each
 * error path calls finish.
 */
package com.norvovia.jpush

import android.net.Uri
import androidx.lifecycle.lifecycleScope
import cn.jpush.android.api.JPushInterface
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.databinding.ActivityJpushBinding
import com.norvovia.ui.HomeActivity
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class JPushActivity : BaseActivity<JPushViewModel, ActivityJpushBinding>() {

    private val msgIdKey = "msg_id"

    private val romTypeKey = "rom_type"

    private val extrasKey = "n_extras"

    override fun createViewBinding(): ActivityJpushBinding = ActivityJpushBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<JPushViewModel> {
        return JPushViewModel::class.java
    }

    override fun initData() {

    }

    override fun initView() {
        // 设置窗口背景透明
        window.setBackgroundDrawableResource(android.R.color.transparent)

        // 去除默认的遮罩
        window.setDimAmount(0f)

        // Intent data is preferred, and the JMessageExtra extra is read only when the data URI is
        // missing or empty.
        var dataString = intent?.data?.toString()
        if (dataString.isNullOrEmpty()) {
            dataString = intent.extras?.getString("JMessageExtra")// 获取极光推送过来的额外数据
        }
        // With no payload from either source there is nothing to route, so the activity closes
        // immediately.
        if (dataString.isNullOrEmpty()){
            finish()
            return
        }
        try {
            JPushInterface.setBadgeNumber(this, 0)
            val data = JSONObject(dataString)
            val extrasString = data.optString(extrasKey)
            // optInt returns 0 when rom_type is absent, so a missing field is reported as ROM type
            // 0.
            val romTypeByte = data.optInt(romTypeKey).toByte()
            val msgId = data.optString(msgIdKey)
            // n_extras holds a nested JSON string that is parsed separately, and a parse failure
            // here lands in the JSONException handler below.
            val extras = JSONObject(extrasString)
            val type = extras.optString("type")
            val link = extras.optString("link")

            // 提取直播间ID
            val liveRoomId = try {
                // Either zbid or zbId is accepted as the room id, and any parse failure yields
                // null, which counts as having no room.
                val uri = Uri.parse(link)
                uri.getQueryParameter("zbid")
                    ?: uri.getQueryParameter("zbId")
            } catch (e: Throwable) {
                null
            }?.trim()

            LogUtils.debug("======link=====$link")

            // 封装跳转逻辑为可复用的闭包，供新旧路径调用
            val navigate: () -> Unit = {
                handleNotificationLink(this@JPushActivity, type, link)
            }

            // 上报通知点击
            JPushInterface.reportNotificationOpened(this, msgId, romTypeByte)

            // Any one of the three conditions sends the tap down the direct path, without a room
            // switch.
            if (liveRoomId.isNullOrBlank() || !VzanSPUtils.isLoggedIn() || !ActivityStackManager.isActivityExists(HomeActivity::class.java)) {
                // 无 zbId / 未登录 / 无 HomeActivity → H5 登录 URL（仅未登录时需要）+ 立即跳转
                if (!VzanSPUtils.isLoggedIn()) {
                    // The link is stored only for logged-out users, and the room id may be null
                    // here.
                    VzanSPUtils.saveH5LoginPath(link, liveRoomId)
                }
                navigate()
            } else {
                // 已登录 + HomeActivity 在栈中 → 快照身份后执行直播间切换
                val generation = Triple(
                    VzanSPUtils.getUserId(),
                    VzanSPUtils.getUnionId(),
                    VzanSPUtils.isAuditVersion
                )
                lifecycleScope.launch {
                    try {
                        val roomInfo = LiveRoomsSwitchUtils.doSwitch(liveRoomId)
                        // If the scope was cancelled while doSwitch ran, nothing further is done.
                        if (!isActive) {
                            return@launch
                        }
                        // 切换成功且登录身份未变化时才跳转
                        val stillGenerationMatch = Triple(
                            VzanSPUtils.getUserId(),
                            VzanSPUtils.getUnionId(),
                            VzanSPUtils.isAuditVersion
                        ) == generation
                        // This guards against an account change during the switch. For example, a
                        // different user id afterwards makes the triples unequal, so the activity
                        // finishes without navigating.
                        if (roomInfo != null && stillGenerationMatch) {
                            navigate()
                        } else {
                            finish()
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is neither logged nor treated as a failure, so the
                        // coroutine just ends.
                        return@launch
                    } catch (e: Exception) {
                        LogUtils.info("JPushActivity", "切换直播间失败: ${e.javaClass.simpleName}")
                        finish()
                    }
                }
            }
        } catch (e: JSONException) {
            LogUtils.info("TAG", "parse notification error" + e)
            finish()
        }

    }

    companion object {

        /**
         * 根据通知 type 决定跳转行为（新 / 旧 Activity），然后 finish 自身。
         * 不处理 zbId→liveRoomId 切换逻辑，由调用方在调用前完成。
         */
        private fun handleNotificationLink(activity: JPushActivity, type: String, link: String) {
            // The coroutine path can reach this after the activity has begun finishing, so it
            // returns without starting anything.
            if (activity.isFinishing || activity.isDestroyed) return

            if (ActivityStackManager.isActivityExists(HomeActivity::class.java)) {
                LogUtils.debug("======link=====当前有主页面")
                // With HomeActivity present, only h5, live and order open the H5 page. Other types
                // start nothing, but the activity still finishes.
                when (type) {
                    "h5", "live", "order" -> IntentUtils.startH5TopicLiveActivity(activity, link)
                }
            } else {
                // Without HomeActivity, the type and link are passed to HomeActivity.launch to
                // handle.
                HomeActivity.launch(activity, type, link)
            }

            activity.finish()
        }

    }

}
