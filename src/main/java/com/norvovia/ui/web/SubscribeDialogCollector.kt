/*
 * Handles subscription changes from a flow: true opens the push dialog through the web view model,
 * and false asks before turning off this live room's push subscription in the saved message
 * settings.
 */
package com.norvovia.ui.web

import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.dialog.MessageDialog
import com.norvovia.utils.LiveRoomsSwitchUtils
import kotlinx.coroutines.flow.FlowCollector

internal class SubscribeDialogCollector(
    private val fragment: BaseWebViewFragment<*, *>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = onSubscribeChanged(value)

    private suspend fun onSubscribeChanged(value: Boolean) {
        if (value) {
            fragment.webViewModel.showPushDialog(fragment.requireActivity())
        } else {
            // The unsubscribe runs on cancel: entries whose zbId matches the room id, or "0" when
            // that id is blank, get flag "0", and the settings are then saved.
            MessageDialog.showStyledMessage(fragment.requireActivity(), "提示", "是否要取消接收当前直播间的通知栏推送？", "订阅", "取消订阅", onConfirm = ::doNothing, onCancel = {
                val msgSettingBean = VzanSPUtils.getMsgSetting()
                var mMid = LiveRoomsSwitchUtils.getZBId()
                if (mMid.isBlank()) mMid = "0"
                msgSettingBean?.liveSubscribe?.forEach { if (it.zbId == mMid) it.subscribeFlag = "0" }
                fragment.webViewModel.saveMsgSetting(msgSettingBean)
            })
        }
    }

    private fun doNothing() { }
}
