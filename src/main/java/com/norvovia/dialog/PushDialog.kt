/*
 * newInstance stores the listener and topicId on the instance before it is shown. The answered
 * flag separates the two exits: confirm sets it, and onDismiss, which runs on every dismissal,
 * calls onCancel only when it is unset, so cancel, back or an outside tap all count as cancel.
 * Confirm builds the setting from the stored message setting and hands it to the listener without
 * saving it.
 */
package com.norvovia.dialog

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.ViewGroup
import com.vellevik.lib_base.bean.LiveSubscribeBean
import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.base.BaseFragmentDialog
import com.norvovia.databinding.DialogMessageBinding
import com.norvovia.utils.JPushNotificationUtils

/**
 * Asks the user to turn on live alerts (for the room topicId, when given). Agreeing hands the
 * listener the message setting to save, with alerts on and that room subscribed, and whether the
 * system already lets the push channel show; cancelling or closing calls onCancel.
 */
class PushDialog : BaseFragmentDialog<DialogMessageBinding>() {

    /**
     * Receives the confirmed result; onCancel has an empty default, so a listener may ignore
     * cancels.
     */
    interface PushActionListener {
        fun onNegativeButtonClick(settings: MsgSettingBean?, requestSystem: Boolean)

        fun onCancel() {}
    }

    private var listener: PushActionListener? = null
    private var topicId: String? = null
    private var answered = false

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): DialogMessageBinding =
        DialogMessageBinding.inflate(inflater, container, false)

    override fun initView() {
        binding.titleView.text = "开启直播提醒"
        binding.messageView.text = "开启后，直播间开播时将通过通知提醒您"
        binding.confirmButton.text = "开启"
        binding.cancelButton.text = "取消"
        binding.confirmButton.setOnClickListener {
            // The flag must be set before dismiss(), because onDismiss reads it; otherwise
            // confirming would also report a cancel.
            answered = true
            dismiss()
            // The channel state is read at tap time, after the dialog has begun closing.
            listener?.onNegativeButtonClick(buildSetting(), JPushNotificationUtils.isChannelEnabled())
        }
        binding.cancelButton.setOnClickListener { dismiss() }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!answered) {
            listener?.onCancel()
        }
    }

    /**
     * For example, a stored entry for room "A" with flag "0" and topicId "A" has its flag set to
     * "1"; with topicId "B" a new entry is added; with no stored setting a new one starts from an
     * empty list.
     */
    private fun buildSetting(): MsgSettingBean {
        val setting = VzanSPUtils.getMsgSetting() ?: MsgSettingBean(liveSubscribe = ArrayList())
        setting.liveStreamAlertEnable = "1"
        // A null or blank topicId returns with only the alert flag turned on.
        val room = topicId?.takeIf { it.isNotBlank() } ?: return setting
        // A null list is replaced by a new one, and that list is attached to the setting.
        val subscribed = setting.liveSubscribe ?: ArrayList<LiveSubscribeBean>().also { setting.liveSubscribe = it }
        val entry = subscribed.firstOrNull { it.zbId == room }
        if (entry != null) {
            entry.subscribeFlag = "1"
        } else {
            subscribed.add(LiveSubscribeBean(subscribeFlag = "1", zbId = room))
        }
        return setting
    }

    companion object {
        fun newInstance(listener: PushActionListener, topicId: String? = null): PushDialog =
            PushDialog().also {
                it.listener = listener
                it.topicId = topicId
            }

        /**
         * Opens the dialog with no room, so only the alert flag changes.
         */
        fun create(listener: PushActionListener): PushDialog = newInstance(listener)
    }
}
