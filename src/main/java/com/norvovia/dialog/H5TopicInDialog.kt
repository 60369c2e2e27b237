/*
 * Shows a topic popup in one of two layouts, chosen by whether the topic bean carries a url: a
 * live card with a watch button, or an H5 card with an open button. newInstance packs the bean,
 * topic url and zbId into arguments, and initView copies them into an activity-scoped view model
 * and wires the buttons. Both jump paths go through switchRoomAndRun, which disables the buttons
 * as a lock and switches the live room in a coroutine. It runs the jump only if the dialog, the
 * activity and the logged-in user are still the same afterwards.
 */
package com.norvovia.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.base.BaseFragmentDialog
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.databinding.DialogH5TopicBinding
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.TeenModeManager
import com.norvovia.viewmodel.H5TopicInDialogViewModel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import views.ViewUtils
import java.util.concurrent.CancellationException

class H5TopicInDialog : BaseFragmentDialog<DialogH5TopicBinding>() {

	companion object {
		const val TOPIC_DATA_KEY = "topic_data"
		const val TOPIC_URL_KEY = "topicUrl"
		const val ZB_ID_KEY = "zbId"

		/**
		 * 创建弹窗实例并传递数据
		 */
		fun newInstance(
			mHistoryTopicBean: HistoryTopicBean,
			topicUrl: String,
			zbId: String? = ""
		): H5TopicInDialog {
			val dialog = H5TopicInDialog()
			val args = Bundle().apply {
				putParcelable(TOPIC_DATA_KEY, mHistoryTopicBean)
				putString(TOPIC_URL_KEY, topicUrl)
				putString(ZB_ID_KEY, zbId)
			}
			dialog.arguments = args
			return dialog
		}
	}

	/**
	 * The view model is scoped to the host activity, so the values written in initView are shared
	 * with anything else that gets it from that activity.
	 */
	val viewModel by lazy {
		ViewModelProvider(requireActivity()).get(H5TopicInDialogViewModel::class.java)
	}

	/**
	 * 格式:
	 * 1.判断H5topic 是否为空
	 * 2.将H5topic 数据显示
	 * 3. 设置点击事件更新跳转链接数据
	 */
	override fun initView() {
		// Without arguments, the view model keeps whatever fields it already held.
		arguments?.let { bundle ->
			viewModel.topicBean = bundle.getParcelable<HistoryTopicBean>(TOPIC_DATA_KEY)
			viewModel.topicUrl = bundle.getString(TOPIC_URL_KEY)
			viewModel.zbId = bundle.getString(ZB_ID_KEY)
		}

		// A null bean, a null url or an empty url all take the live branch.
		if (viewModel.topicBean?.url.isNullOrEmpty()) {

			ViewUtils.setVisible(binding.layoutLive, true)
			binding.layoutLive.visibility = View.VISIBLE
			binding.tvLiveTitle.text = viewModel.topicBean?.title
			Glide.with(requireActivity()).load(viewModel.topicBean?.cover).into(binding.ivCover)
			if (VzanSPUtils.isLoggedIn()) {
				binding.btnWatch.text = "立即观看"
			} else {
				binding.btnWatch.text = "先登录再查看"
			}

			// Login state is read again at click time, so logging in while the dialog is open
			// changes what a tap does even though the label text stays the same.
			binding.btnWatch.setOnClickListener {
				if (VzanSPUtils.isLoggedIn()) {
					// 青少年模式下，直播间直播中不提供跳转下直播间
					if (TeenModeManager.isTopicShow) {
						ToastUtil.show("当前处于青少年模式下，请勿查看敏感内容")
					} else {
						viewModel.topicBean?.let {
							activity?.let { hostActivity ->
								viewModel.topicBean?.let { bean ->
									bean.liveUrl?.let { liveUrl ->
										switchRoomAndRun(
											zbId = bean.zbId,
											checkTeenMode = true
										) {
											IntentUtils.startH5TopicLiveActivity(hostActivity, liveUrl)
										}
									}
								}
							}
						}
					}
				} else {
					// When logged out, the topic url and the bean's zbId are stored as the
					// post-login path, and the dialog closes without switching rooms.
					VzanSPUtils.setTopicLoginPath(viewModel.topicUrl)
					VzanSPUtils.setTopicLoginPathZbid(viewModel.topicBean?.zbId)
					this.dismiss()
				}
			}

		} else {
			ViewUtils.setVisible(binding.layoutH5, true)
			binding.tvTitle.text = viewModel.topicBean?.title
			binding.tvRoomId.text = "直播间ID：" + viewModel.topicBean?.zbId
			binding.btnOpenH5.setOnClickListener {
				activity?.let { hostActivity ->
					viewModel.topicBean?.let {
						it.url?.let {
							// A non-blank zbId from the arguments takes priority over the bean's
							// zbId.
							val zbId = viewModel.zbId?.takeIf { it.isNotBlank() } ?: viewModel.topicBean?.zbId
							switchRoomAndRun(zbId) {
								// The uid is joined with "&" when the url already has a query and
								// with "?" otherwise, so "/p?a=1" becomes "/p?a=1&uid=42" and "/p"
								// becomes "/p?uid=42".
								val spUid = if (it.contains("?")) {
									"&uid=" + VzanSPUtils.getUserId()
								} else {
									"?uid=" + VzanSPUtils.getUserId()
								}
								IntentUtils.startAgentActivity(
									hostActivity,
									"${it}${spUid}",
									VzanSPUtils.getEncryId()
								)
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 格式:
	 * 1.设置弹窗的宽高
	 */
	override fun setWindowLayout() {
		val window = dialog?.window
		window?.setLayout(
			(ViewGroup.LayoutParams.MATCH_PARENT),
			ViewGroup.LayoutParams.WRAP_CONTENT
		)
	}

	override fun createBinding(
		inflater: LayoutInflater,
		container: ViewGroup?
	): DialogH5TopicBinding {
		return DialogH5TopicBinding.inflate(inflater, container, false)
	}

	override fun initData() {}

	/**
	 * 弹层点击跳转前的统一换房门卫：
	 * 1. 串行；2. 校验用户未变；3. 成功后才跳转并关闭弹层；失败不关闭、不写旧直播间登录来源。
	 */
	fun switchRoomAndRun(zbId: String?, checkTeenMode: Boolean = false, action: () -> Unit) {
		// Returns early, with no feedback, when the fragment is detached, the dialog is hidden or
		// the activity is finishing.
		val targetActivity = activity ?: return
		if (!isAdded || dialog?.isShowing != true || targetActivity.isFinishing || targetActivity.isDestroyed) {
			return
		}
		// The disabled buttons act as a serial lock, so a second tap while a switch is running is
		// dropped.
		if (!binding.btnOpenH5.isEnabled || !binding.btnWatch.isEnabled) {
			return
		}
		// User id, union id and audit flag are snapshotted so that a change of account during the
		// await stops the jump.
		val owner = Triple(
			VzanSPUtils.getUserId(),
			VzanSPUtils.getUnionId(),
			VzanSPUtils.isAuditVersion
		)
		// The fallback order is the given zbId if non-blank, then LiveRoomsSwitchUtils.getZBId()
		// if non-blank, else "0".
		val targetZbId = zbId
			?.takeIf { it.isNotBlank() }
			?: LiveRoomsSwitchUtils.getZBId().takeIf { !it.isNullOrBlank() }
			?: "0"

		binding.btnOpenH5.isEnabled = false
		binding.btnWatch.isEnabled = false
		var shouldResetEnabled = true
		lifecycleScope.launch {
			try {
				val info = LiveRoomsSwitchUtils.doSwitch(targetZbId)
				// After the suspend call every precondition is checked again, and any failed check
				// returns silently, leaving finally to re-enable the buttons.
				if (!isActive || !isAdded || dialog?.isShowing != true) {
					return@launch
				}
				if (activity !== targetActivity || targetActivity.isFinishing || targetActivity.isDestroyed) {
					return@launch
				}
				if (!targetActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
					return@launch
				}
				if (owner != Triple(
						VzanSPUtils.getUserId(),
						VzanSPUtils.getUnionId(),
						VzanSPUtils.isAuditVersion
					)
				) {
					return@launch
				}
				// A null info means the switch failed, so a toast is shown and the dialog stays
				// open.
				if (info == null) {
					ToastUtil.show("切换直播间失败，请稍后重试")
					return@launch
				}
				// Teen mode is checked again after the switch because it may have changed during
				// the wait.
				if (checkTeenMode && TeenModeManager.isTopicShow) {
					ToastUtil.show("当前处于青少年模式下，请勿查看敏感内容")
					return@launch
				}
				action()
				// This flag is cleared before dismiss so that finally leaves the buttons disabled
				// on a closing dialog.
				shouldResetEnabled = false
				dismiss()
			} catch (e: CancellationException) {
				return@launch
			} catch (e: Exception) {
				// Other errors show a toast only if the same activity and user are still in place.
				if (!isActive || !isAdded || activity !== targetActivity ||
					targetActivity.isFinishing || targetActivity.isDestroyed ||
					owner != Triple(
						VzanSPUtils.getUserId(),
						VzanSPUtils.getUnionId(),
						VzanSPUtils.isAuditVersion
					)
				) {
					return@launch
				}
				ToastUtil.show("切换直播间失败，请稍后重试")
			} finally {
				// The buttons are re-enabled only while the view and dialog still exist, so
				// binding is not touched after teardown.
				if (shouldResetEnabled && isAdded && view != null && dialog?.isShowing == true) {
					binding.btnOpenH5.isEnabled = true
					binding.btnWatch.isEnabled = true
				}
			}
		}
	}

}
