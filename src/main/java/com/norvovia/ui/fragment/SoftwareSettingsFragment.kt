/*
 * Runs a settings screen. initView binds each row, switch and link to a handler, and initData
 * fills labels from stored preferences. initData also starts coroutines that collect log-upload
 * and install state flows, and onResume fetches the message settings from the server again. The
 * checking flag, set by tapping the patch-update row, decides whether install states show stage
 * text or the version. That tap and the long-press share one Ref.IntRef counter, which gates the
 * local APK picker. dialogShown is shared by the dialog builders, and switch handlers act only on
 * presses by the user.
 */
package com.norvovia.ui.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import android.os.Process
import com.quabenia.utils.HomeService
import com.quabenia.utils.InstallChecking
import com.quabenia.utils.InstallDownloading
import com.quabenia.utils.InstallFailed
import com.quabenia.utils.InstallIdle
import com.quabenia.utils.InstallInstalling
import com.quabenia.utils.InstallSuccess
import com.quabenia.utils.LocalInstallUtils
import com.quabenia.utils.TinkerProgressManager
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.base.BaseFragment
import com.vellevik.lib_base.base.MsgDialog
import com.vellevik.lib_base.base.NormalActivity
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.CacheUtils
import com.vellevik.lib_base.utils.ClickThrottle
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.vellevik.lib_res.R
import com.norvovia.api.AppManager
import com.norvovia.databinding.FragmentSoftwareSettingsBinding
import com.norvovia.dialog.DebugQrCodeDialog
import com.norvovia.dialog.MessageDialog
import com.norvovia.dialog.TeenagerPasswordInputDialog
import com.norvovia.logging.AppLogUploadManager
import com.norvovia.ui.web.OpenLinkFragment
import com.norvovia.ui.web.tbs.TbsOpenLinkFragment
import com.norvovia.utils.AppCrashUtils
import com.norvovia.utils.AppInitUtils
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.JPushNotificationUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.ShareLogFile2Wechat
import com.norvovia.utils.VersionUpdateUtils
import com.norvovia.viewmodel.SoftwareSettingsViewModel
import ext.gone
import ext.throttleClick
import ext.visible
import ext.visibleOrGone
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import views.ViewUtils

class SoftwareSettingsFragment : BaseFragment<SoftwareSettingsViewModel, FragmentSoftwareSettingsBinding>() {

	/**
	 * Only startCheckingUpdate writes it in this class, and only to true. While it is true, the
	 * installState collector shows stage text and the loading view instead of the version.
	 */
	var checking = false
	/**
	 * Read by showCoreUpgradeDialog to avoid stacking prompts. The dialog builders set it when
	 * they show and clear it on dismiss or cancel.
	 */
	var dialogShown = false

	// 上次获取到的直播提醒开关值
	private var liveStreamAlertEnable = VzanSPUtils.getMsgSetting()?.liveStreamAlertEnable


	/**
	 * Binds handlers and sets initial visibility. The switch listeners are attached here, but
	 * swDebug and swTbs are checked later in initData, which is why each handler filters out
	 * writes not made by a press.
	 */
	override fun initView() {
		binding.ivModuleBack.setOnClickListener { requireActivity().finish() }
		binding.tvSetLocalCache.setOnClickListener { showClearCacheDialog() }
		binding.llRateApp.setOnClickListener { openAppMarket() }
		binding.tvIcpNo.setOnClickListener { openUserAgreement() }
		binding.tvUserAgreement.setOnClickListener { openPrivacyAgreement() }

		binding.tvLogout.setOnClickListener { showLogoutDialog() }
		binding.tvUpdateDebugLog.setOnClickListener { uploadDebugLog() }
		binding.tvUpdateLog.setOnClickListener { uploadAppLog() }
		binding.layoutUploadPlayerLog.setOnClickListener { AppLogUploadManager.startUpload() }
		binding.tvExitLogin.setOnClickListener { showExitLoginDialog() }
		binding.tvIcpNo2.setOnClickListener { openIcpRecord() }
		binding.rbCheckUpdate.setOnClickListener { checkNewVersion() }
		binding.swDebug.setOnCheckedChangeListener { buttonView, isChecked ->
			onDebugSwitchChanged(buttonView, isChecked)
		}
		binding.swTbs.setOnCheckedChangeListener { buttonView, isChecked ->
			onTbsSwitchChanged(buttonView, isChecked)
		}
		binding.tvOpenTeenager.setOnClickListener { showTeenagerPasswordDialog() }

		// The crash-log share row shows only when AppCrashUtils.size() is above 1024. For example,
		// 1025 shows it, while exactly 1024 hides it.
		binding.tvLogFile.visibleOrGone(AppCrashUtils.size() > 1024)
		binding.tvLogFile.setOnClickListener { shareLogFile() }

		binding.tvDownloadManager.visibleOrGone(false)
		binding.tvDownloadManager.setOnClickListener { openDownloadManager() }

		binding.tvCurrentVersion.text = "26.11.19.154009"
		binding.llInstallProgress.gone()

		// Both refs are captured by the two listeners below. The tap and the long-press therefore
		// share one counter and one job across events without class fields.
		val checkingJob: Ref.ObjectRef<Job?> = Ref.ObjectRef()
		val clickCount = Ref.IntRef()

		// Each tap raises the shared count that onInstallLongClick checks.
		binding.llPatchUpdate.setOnClickListener { startCheckingUpdate(clickCount, checkingJob) }
		binding.llPatchUpdate.setOnLongClickListener { onInstallLongClick(clickCount) }

		binding.itemThirdInformationCollection.throttleClick { openDataSharingPolicy(it) }
		binding.itemPersonalInformationCollection.throttleClick { openPersonalInfoCollection(it) }

		if (!"xiaodandianProd".contains("Prod")) {
			binding.tvShowKillAllToken.visible()
		} else {
			binding.tvShowKillAllToken.gone()
		}

		// The switch gets its stored value before its listener is attached, so this first
		// assignment runs no handler.
		binding.swSpFlag.isChecked = VzanSPUtils.isWebviewUseLocalCache()
		binding.swSpFlag.setOnCheckedChangeListener { buttonView, isChecked ->
			onSpFlagChanged(buttonView, isChecked)
		}

		binding.myQRCode.visibleOrGone(DebugQrCodeDialog.IS_NOT_PROD)
		binding.myQRCode.throttleClick { openMyQrCode(it) }

		binding.fileChooser.visibleOrGone(false)
		binding.fileChooser.throttleClick { openFileChooser(it) }

		binding.testMenu.visibleOrGone(false)
		binding.testMenu.throttleClick { openTestMenu(it) }

	}

	/**
	 * GetContent delivers null when the user backs out of the picker, so a null uri ends here with
	 * nothing shown.
	 */
	private fun onFilePicked(uri: Uri?) {
		if (uri == null) {
			return
		}

		lifecycleScope.launch {
			val filePath = LocalInstallUtils.resolveFilePath(uri)
			// Only a non-empty resolved path starts the install. A null or empty path drops the
			// pick silently and leaves the loading view as it was.
			if (!filePath.isNullOrEmpty()) {
				ToastUtil.show("开始安装~")
				ViewUtils.show(binding.loadingView)
				LocalInstallUtils.install(filePath)
			}
		}
	}

	/**
	 * Registered in a property initializer, so the launcher exists before the fragment reaches
	 * STARTED, as the Activity Result API requires.
	 */
	private val filePickerLauncher: ActivityResultLauncher<String> =
		registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
			onFilePicked(uri)
		}

	/**
	 * Each tap sets checking, shows "checking" text and the progress row, and raises the counter.
	 * It then cancels any earlier job from this row before launching a new one, so at most one
	 * such job is live at a time.
	 */
	private fun startCheckingUpdate(
		clickCount: Ref.IntRef,
		checkingJob: Ref.ObjectRef<Job?>,
	) {
		checking = true
		binding.tvCurrentVersion.text = "检查中..."
		binding.llInstallProgress.visible()
		clickCount.element++

		checkingJob.element?.cancel()
		checkingJob.element = lifecycleScope.launch {

		}
	}

	/**
	 * The picker opens only when the counter is exactly 2. For example, two taps and then a
	 * long-press open it, while a third tap makes the count 3 and long-press then does nothing.
	 * Returning true consumes the long-press so no click follows it.
	 */
	private fun onInstallLongClick(clickCount: Ref.IntRef): Boolean {
		if (clickCount.element == 2) {
			// The MIME type limits the picker to Android package archives.
			filePickerLauncher.launch("application/vnd.android.package-archive")
		}
		return true
	}

	override fun getViewModelClass() = SoftwareSettingsViewModel::class.java
		
	/**
	 * Fills labels and switch states from stored preferences, then starts the long-running
	 * collectors.
	 */
	override fun initData() {
		viewLifecycleOwner.lifecycleScope.launch {
			// refresh runs on each resume of the view lifecycle, and the block is cancelled when
			// the view drops below RESUMED.
			viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
				refresh()
			}
		}

		binding.tvVersion.text = VersionUpdateUtils.getCurrentVersionName()
		binding.tvIcpNo2.text = "琼ICP备2025057605号-5A>"
		binding.tvCacheSize.text = CacheUtils.getTotalCacheSize(requireActivity())
		binding.swDebug.isChecked = VzanSPUtils.isDebugWebRecent
		binding.swTbs.isChecked = VzanSPUtils.isWebTbs()
		binding.tvPushSet.visibleOrGone(false)

		// These rows are hidden whenever VzanSPUtils.isAuditVersion is true.
		binding.itemHiddenInAudit.visibleOrGone(!VzanSPUtils.isAuditVersion)
		binding.tvOpenTeenager.visibleOrGone(!"".contains(AppInitUtils.UMChannelName))

		binding.rbCheckUpdate.visibleOrGone(!VzanSPUtils.isAuditVersion)
		binding.llPatchUpdate.visibleOrGone(!VzanSPUtils.isAuditVersion)

		viewLifecycleOwner.lifecycleScope.launch {
			TinkerProgressManager.progressState
				.map { it }
				.collect { }
		}
		lifecycleScope.launch {
			// Collects upload state only while the fragment is STARTED. repeatOnLifecycle cancels
			// collection on stop and starts it again on the next start.
			repeatOnLifecycle(Lifecycle.State.STARTED) {
				AppLogUploadManager.state.collect { state ->
					binding.layoutUploadPlayerLog.isEnabled = !state.running
					// Progress is truncated by toInt. For example, 42.7 gives " 42%", and a null
					// progress gives no suffix.
					val progressText = state.progress?.let { " ${it.toInt()}%" } ?: ""
					val status = state.message + progressText
					// A status equal to the default message shows the bare label. Any other status
					// is appended after a dot separator, e.g. "上传 COS 日志 · 上传中 42%".
					binding.tvUploadPlayerLog.text =
						if (status == "上传日志") "上传 COS 日志" else "上传 COS 日志 · $status"
					val currentActivity = activity
					// The activity checks keep the dialog from being attached to a window that is
					// finishing or destroyed.
					if (state.failure != null && currentActivity != null &&
						!currentActivity.isFinishing && !currentActivity.isDestroyed
					) {
						// The dialog shows only when consumeFailure returns a non-null message for
						// this state's attemptId.
						val message = AppLogUploadManager.consumeFailure(state.attemptId)
						if (message != null) {
							val width = AppContextHolder2.getContext().resources
								.getDimensionPixelOffset(R.dimen.x600)
							if (!currentActivity.isFinishing) {
								MsgDialog(currentActivity, width).apply {
									// The dialog observes the activity lifecycle and removes
									// itself on dismiss, so the activity does not keep the
									// observer after the dialog closes.
									currentActivity.lifecycle.addObserver(this)
									setOnDismissListener {
										currentActivity.lifecycle.removeObserver(this)
									}
									setOnShowListener { }
									val title = "COS 日志上传失败"
									mViewBinding.titleText.text = title
									ViewUtils.setVisible(mViewBinding.titleText, title.isNotEmpty())
									mViewBinding.contentText.text = message
									ViewUtils.setVisible(mViewBinding.contentText, message.isNotEmpty())
									mViewBinding.cancelText.text = "关闭"
									mViewBinding.cancelText.setOnClickListener { dismiss() }
									mViewBinding.okText.text = "知道了"
									mViewBinding.okText.setOnClickListener { dismiss() }
									setCancelable(true)
									setCanceledOnTouchOutside(true)
								}.show()
							}
						}
					}
				}
			}
		}
		lifecycleScope.launch {
			// Collects install state with no lifecycle gate, so updates keep arriving while the
			// fragment is stopped. Every state rewrites nowVersion.
			HomeService.installState.collect { state ->
				val version = "26.11.19.154009"
				when (state) {
					// Idle always shows the version and hides the loading view, whatever checking
					// holds.
					InstallIdle -> {
						binding.nowVersion.text = version
						ViewUtils.hide(binding.loadingView)
					}
					InstallChecking -> {
						// Progress text and the loading view appear only while checking is true;
						// otherwise the version stays shown.
						binding.nowVersion.text = if (checking) "检查中..." else version
						ViewUtils.setVisible(binding.loadingView, checking)
					}
					InstallDownloading -> {
						binding.nowVersion.text = if (checking) "下载中..." else version
						ViewUtils.setVisible(binding.loadingView, checking)
					}
					InstallInstalling -> {
						binding.nowVersion.text = if (checking) "安装中..." else version
						ViewUtils.setVisible(binding.loadingView, checking)
					}
					// Success hides the loading view and calls onInstallSuccess on each emission
					// of this state, whether or not checking is set.
					InstallSuccess -> {
						binding.nowVersion.text = if (checking) "安装成功" else version
						ViewUtils.hide(binding.loadingView)
						onInstallSuccess()
					}
					// Failure hides the loading view. The text reads "安装失败" only if this screen
					// started the check.
					InstallFailed -> {
						binding.nowVersion.text = if (checking) "安装失败" else version
						ViewUtils.hide(binding.loadingView)
					}
				}
			}
		}
	
	}

	private fun refresh() {

	}


	// 内核升级完成提示弹窗
	fun showCoreUpgradeDialog() {
		// Shows at most one prompt at a time. dialogShown is set before the dialog is built and
		// cleared by the dismiss listener, so calls made while it is open do nothing.
		activity?.let {
			if (!it.isFinishing && !dialogShown) {
				dialogShown = true
				val deviceWidth = AppContextHolder2.getApplication().resources.getDimensionPixelOffset(R.dimen.x600)
				if (!it.isFinishing) {
					val mDialog = MsgDialog(it, deviceWidth)
					val activityLifecycle = it.lifecycle
					// Adding the dialog as an observer ties it to the activity lifecycle. The
					// matching removal in the dismiss listener drops that link when the dialog
					// closes.
					activityLifecycle.addObserver(mDialog)
					mDialog.setOnDismissListener {
						activityLifecycle.removeObserver(mDialog)
						dialogShown = false
					}
					mDialog.setOnShowListener { }

					mDialog.mViewBinding.titleText.apply {
						text = "提示"
						visibleOrGone("提示".isNotEmpty())
					}
					mDialog.mViewBinding.contentText.apply {
						text = "内核版本升级完成，重启应用后生效。"
						visibleOrGone("内核版本升级完成，重启应用后生效。".isNotEmpty())
					}
					mDialog.mViewBinding.cancelText.text = "取消"
					// Cancel clears the flag and dismisses. The dismiss listener clears it again,
					// which has no further effect.
					mDialog.mViewBinding.cancelText.setOnClickListener {
						dialogShown = false
						mDialog.dismiss()
					}
					mDialog.mViewBinding.okText.text = "确定"
					mDialog.mViewBinding.okText.setOnClickListener {
						mDialog.dismiss()
					}
					mDialog.setCancelable(true)
					mDialog.setCanceledOnTouchOutside(true)

					mDialog.show()
				}
			}
		}
	}

	override fun inflateBinding(
		inflater: LayoutInflater,
		container: ViewGroup?
	): FragmentSoftwareSettingsBinding {
		return FragmentSoftwareSettingsBinding.inflate(inflater, container, false)
	}

	/**
	 * Fetches message settings on every resume. Any exception dismisses the loading view and ends
	 * the coroutine, leaving the stored setting and push tags unchanged.
	 */
	override fun onResume() {
		super.onResume()
		lifecycleScope.launch {
			val params = HashMap<String, String?>()
			params["appid"] = "xiaodandian"
			val result = try { AppManager.getMsgSetting(params) } catch (e: Exception) { dismissLoading(); return@launch }
			dismissLoading()
			if (result.isSuccess) {
				val msgSettingBean = result.data
				if (msgSettingBean != null) {
					// Compared with the last known value, which starts as null when no setting is
					// stored. For example, a stored true and a fetched false cause a save and a
					// tag update, and so does null versus any fetched value. Equal values skip
					// both steps.
					if (msgSettingBean.liveStreamAlertEnable != liveStreamAlertEnable) {
						// 更新最新的开关状态
						liveStreamAlertEnable = msgSettingBean.liveStreamAlertEnable
						// 更新本地SP记录
						VzanSPUtils.saveMsgSetting(msgSettingBean)
						// 更新Jpush tag
						JPushNotificationUtils.setTags()
					}
				}
			}
		}
	}

	/**
	 * On confirm the cache is cleared and its size is computed again, so the label shows the size
	 * after clearing.
	 */
	private fun showClearCacheDialog() {
		MessageDialog.showStyledMessage(
			requireActivity(),
			"提示",
			"是否清空缓存？",
			"确定",
			"取消",
			com.norvovia.R.color.checkout_confirm_bg_color,
			com.norvovia.R.color.checkout_cancel_bg_color,
			onConfirm = {
				CacheUtils.clearAllCache(requireActivity())
				binding.tvCacheSize.text = CacheUtils.getTotalCacheSize(requireActivity())
			},
			onCancel = { }
		)
	}

	private fun checkNewVersion() {
		VersionUpdateUtils.checkHasNewVersion(lifecycleScope, true)
	}

	/**
	 * isPressed is false for writes made in code, such as the one in initData, so only a toggle by
	 * the user persists the flag and pushes it.
	 */
	private fun onDebugSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
		if (!buttonView.isPressed) {
			return
		}
		VzanSPUtils.isDebugWebRecent = isChecked
		LiveRoomsSwitchUtils.pushWebDebug()
	}

	private fun onTbsSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
		if (!buttonView.isPressed) {
			return
		}
		// The flag is saved in both directions. The engine is initialised only when the switch
		// turns on, and the push runs either way.
		VzanSPUtils.openTBS(isChecked)
		if (isChecked) {
			//开启腾讯浏览器内核
			AppInitUtils.initX5ByReflection()
		}
		LiveRoomsSwitchUtils.pushTbs()
	}

	private fun showTeenagerPasswordDialog() {
		TeenagerPasswordInputDialog().show(
			requireActivity().supportFragmentManager,
			"TeenagerPasswordInputDialog"
		)
	}

	private fun openPushSettings(view: View?) {
		IntentUtils.startPushSetActivity(requireActivity())
	}

	/**
	 * A tap inside the 200 throttle window is dropped.
	 */
	private fun shareLogFile() {
		if (ClickThrottle.isThrottled(200)) {
			return
		}
		// runCatching swallows any exception from reading or sharing the file. Nothing is shared
		// unless the path is a regular file.
		runCatching {
			val file = AppCrashUtils.file()
			if (file.isFile) {
				ShareLogFile2Wechat.shareFile2Wechat(file)
			}
		}
	}

	private fun openDownloadManager() {
		IntentUtils.startDownloadManagerActivity(requireActivity())
	}

	private fun openUserAgreement() {
		IntentUtils.startPrivacyPolicyActivity(
			requireActivity(),
			"https://app.portal.example/live/page/protocol?id=com.example.liveapp&type=userAgreement"
		)
	}

	private fun openPrivacyAgreement() {
		IntentUtils.startPrivacyPolicyActivity(
			requireActivity(),
			"https://app.portal.example/live/page/protocol?id=com.example.liveapp&type=privacyAgreement"
		)
	}

	private fun showLogoutDialog() {
		MessageDialog.showStyledMessage(
			requireActivity(),
			"提示",
			"确定注销该账号？",
			"确定",
			"取消",
			com.norvovia.R.color.checkout_confirm_bg_color,
			com.norvovia.R.color.checkout_cancel_bg_color,
			onConfirm = { IntentUtils.logout(requireActivity()) },
			onCancel = { }
		)
	}

	private fun uploadDebugLog() {
		lifecycleScope.launch {
		}
	}

	private fun uploadAppLog() {
		// 手动触发日志上报
		AppLogUploadManager.uploadLogs()
	}

	private fun showExitLoginDialog() {
		MessageDialog.showStyledMessage(
			requireActivity(),
			"提示",
			"您确定要退出登录？",
			"确定",
			"取消",
			com.norvovia.R.color.checkout_confirm_bg_color,
			com.norvovia.R.color.checkout_cancel_bg_color,
			onConfirm = { IntentUtils.logout(requireActivity()) },
			onCancel = { }
		)
	}

	private fun openIcpRecord() {
		IntentUtils.startPrivacyPolicyActivity(
			requireActivity(),
			"https://beian.miit.gov.cn"
		)
	}

	private fun openDataSharingPolicy(it: View?) {
		IntentUtils.startPrivacyPolicyActivity(
			requireActivity(),
			"https://static.cdn.example/zhibo/static/html/app/datasharinglog.html"
		)
	}

	private fun openAppMarket() {
		val packageName = AppContextHolder2.getContext().packageName
		val uri = "market://details?id=$packageName".toUri()
		val intent = Intent(Intent.ACTION_VIEW, uri)
		// NEW_TASK starts the market activity in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		// When no app handles market links, ActivityNotFoundException is caught and the tap does
		// nothing visible.
		try {
			startActivity(intent)
		} catch (e: ActivityNotFoundException) {
		}
	}

	private fun openPersonalInfoCollection(it: View?) {
		// Opens the personal-information fragment inside NormalActivity as a separate activity.
		startActivity(NormalActivity.createIntent(
			requireActivity(),
			InfoCollectionPersonalFragment::class.java
		))
	}

	/**
	 * Same isPressed filter as the other switches, so the seeded value from initView is never
	 * written back.
	 */
	private fun onSpFlagChanged(buttonView: CompoundButton, isChecked: Boolean) {
		if (!buttonView.isPressed) {
			return
		}
		VzanSPUtils.setWebviewUseLocalCache(isChecked)
	}

	private fun openMyQrCode(it: View?) {
		// Launches on the view lifecycle scope and shows the core-upgrade dialog, which is subject
		// to its dialogShown guard.
		viewLifecycleOwner.lifecycleScope.launch {
			showCoreUpgradeDialog()
		}
	}

	private fun openFileChooser(it: View?) {
		val url = "file:///android_asset/H5SelectFile.html"
		val bundle = Bundle()
		bundle.putString("url", url)
		// The stored TBS flag picks the web fragment that loads the asset page. Both receive the
		// same url argument.
		if (VzanSPUtils.isWebTbs()) {
			NormalActivity.start(
				requireActivity(),
				TbsOpenLinkFragment::class.java,
				bundle
			)
		} else {
			NormalActivity.start(
				requireActivity(),
				OpenLinkFragment::class.java,
				bundle
			)
		}
	}

	private fun openTestMenu(it: View?) {
		startActivity(NormalActivity.createIntent(
			requireActivity(),
			TestFragment::class.java
		))
	}

	/**
	 * Returns early when there is no activity or it is finishing or destroyed. Unlike
	 * showCoreUpgradeDialog, it does not read dialogShown first; it sets the flag only after show
	 * and clears it on dismiss or cancel.
	 */
	private fun showCleanCacheDialog(title: String) {
		val fragmentActivity = activity ?: return
		if (fragmentActivity.isFinishing || fragmentActivity.isDestroyed) {
			return
		}
		val width = AppContextHolder2.getContext().resources.getDimensionPixelOffset(R.dimen.x600)
		if (!fragmentActivity.isFinishing) {
			MsgDialog(fragmentActivity, width).apply {
				val lifecycle = fragmentActivity.lifecycle
				lifecycle.addObserver(this)
				setOnDismissListener {
					lifecycle.removeObserver(this)
					dialogShown = false
				}
				setOnShowListener { }
				// An empty title hides the title view rather than showing a blank line.
				mViewBinding.titleText.text = title
				ViewUtils.setVisible(mViewBinding.titleText, title.isNotEmpty())
				val message = "清理缓存"
				mViewBinding.contentText.text = message
				ViewUtils.setVisible(mViewBinding.contentText, message.isNotEmpty())
				mViewBinding.cancelText.text = "取消"
				mViewBinding.cancelText.setOnClickListener {
					dialogShown = false
					dismiss()
				}
				mViewBinding.okText.text = "确定"
				mViewBinding.okText.setOnClickListener {
					// Exits the app and kills the process.
					ActivityStackManager.exit()
					Process.killProcess(Process.myPid())
					dismiss()
				}
				setCancelable(true)
				setCanceledOnTouchOutside(true)
			}.show()
			dialogShown = true
		}
	}

	private fun onInstallSuccess() {
	}
}
