package com.norvovia.ui.fragment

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
import com.quabenia.utils.PatchStateHolder
import com.vellevik.lib_base.base.AppGlobals
import com.vellevik.lib_base.base.BaseFragment
import com.vellevik.lib_base.base.MsgDialog
import com.vellevik.lib_base.base.NormalActivity
import com.vellevik.lib_base.utils.CacheUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.vellevik.lib_base.utils.isFastDoubleClick
import com.norvovia.api.AppManager
import com.norvovia.databinding.FragmentSoftwareSettingsBinding
import com.norvovia.dialog.DebugQrCodeDialog
import com.norvovia.dialog.StyledMessageDialog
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

class SoftwareSettingsFragment : BaseFragment<SoftwareSettingsViewModel, FragmentSoftwareSettingsBinding>() {

	var checking = false
	var dialogShown = false

	// 上次获取到的直播提醒开关值
	private var liveStreamAlertEnable = VzanSPUtils.getMsgSetting()?.liveStreamAlertEnable


	override fun initView() {
		_vb.ivModuleBack.setOnClickListener { requireActivity().finish() }
		_vb.tvSetLocalCache.setOnClickListener { showClearCacheDialog() }
		_vb.llRateApp.setOnClickListener { openAppMarket() }
		_vb.tvIcpNo.setOnClickListener { openUserAgreement() }
		_vb.tvUserAgreement.setOnClickListener { openPrivacyAgreement() }

		_vb.tvLogout.setOnClickListener { showLogoutDialog() }
		_vb.tvUpdateDebugLog.setOnClickListener { uploadDebugLog() }
		_vb.tvUpdateLog.setOnClickListener { uploadAppLog() }
		_vb.tvExitLogin.setOnClickListener { showExitLoginDialog() }
		_vb.tvIcpNo2.setOnClickListener { openIcpRecord() }
		_vb.rbCheckUpdate.setOnClickListener { checkNewVersion() }
		_vb.swDebug.setOnCheckedChangeListener { buttonView, isChecked ->
			onDebugSwitchChanged(buttonView, isChecked)
		}
		_vb.swTbs.setOnCheckedChangeListener { buttonView, isChecked ->
			onTbsSwitchChanged(buttonView, isChecked)
		}
		_vb.tvOpenTeenager.setOnClickListener { showTeenagerPasswordDialog() }

		// The share entry appears only when AppCrashUtils reports a size over 1024.
		_vb.tvLogFile.visibleOrGone(AppCrashUtils.size() > 1024)
		_vb.tvLogFile.setOnClickListener { shareLogFile() }

		_vb.tvDownloadManager.visibleOrGone(false)
		_vb.tvDownloadManager.setOnClickListener { openDownloadManager() }

		_vb.tvCurrentVersion.text = "26.11.19.154009"
		_vb.llInstallProgress.gone()

		// Shared by the tap and long-press listeners so both see the same job and count; both
		// start fresh whenever initView runs again.
		val checkingJob: Ref.ObjectRef<Job?> = Ref.ObjectRef()
		val clickCount = Ref.IntRef()

		_vb.llPatchUpdate.setOnClickListener { startCheckingUpdate(clickCount, checkingJob) }
		_vb.llPatchUpdate.setOnLongClickListener { onInstallLongClick(clickCount) }

		_vb.itemThirdInformationCollection.throttleClick { openDataSharingPolicy(it) }
		_vb.itemPersonalInformationCollection.throttleClick { openPersonalInfoCollection(it) }

		if (!"xiaodandianProd".contains("Prod")) {
			_vb.tvShowKillAllToken.visible()
		} else {
			_vb.tvShowKillAllToken.gone()
		}

		_vb.swSpFlag.isChecked = VzanSPUtils.getWebviewUseLocalCache()
		_vb.swSpFlag.setOnCheckedChangeListener { buttonView, isChecked ->
			onSpFlagChanged(buttonView, isChecked)
		}

		_vb.myQRCode.visibleOrGone(DebugQrCodeDialog.isNotProd())
		_vb.myQRCode.throttleClick { openMyQrCode(it) }

		_vb.fileChooser.visibleOrGone(false)
		_vb.fileChooser.throttleClick { openFileChooser(it) }

		_vb.testMenu.visibleOrGone(false)
		_vb.testMenu.throttleClick { openTestMenu(it) }

	}

	private fun onFilePicked(uri: Uri?) {
		// GetContent yields null when the user backs out without choosing a file.
		if (uri == null) {
			return
		}

		lifecycleScope.launch {

		}
	}

	/**
	 * Registered in a property initializer because the result launcher must be registered before
	 * the fragment reaches STARTED.
	 */
	private val filePickerLauncher: ActivityResultLauncher<String> =
		registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
			onFilePicked(uri)
		}

	private fun startCheckingUpdate(
		clickCount: Ref.IntRef,
		checkingJob: Ref.ObjectRef<Job?>,
	) {
		checking = true
		_vb.tvCurrentVersion.text = "检查中..."
		_vb.llInstallProgress.visible()
		clickCount.element++

		checkingJob.element?.cancel()
		checkingJob.element = lifecycleScope.launch {

		}
	}

	private fun onInstallLongClick(clickCount: Ref.IntRef): Boolean {
		// The APK picker opens only when exactly two taps were counted before the long press. The
		// counter only grows, so after a third tap this path is closed for the life of this view.
		if (clickCount.element == 2) {
			filePickerLauncher.launch("application/vnd.android.package-archive")
		}
		// Returning true consumes the long press, so no click is delivered after it and the tap
		// count stays as it was.
		return true
	}

	override fun getViewModelClass() = SoftwareSettingsViewModel::class.java
		
	override fun initData() {
		viewLifecycleOwner.lifecycleScope.launch {
			// refresh runs again on every return to RESUMED, and its work is cancelled when the
			// view leaves that state.
			viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
				refresh()
			}
		}

		_vb.tvVersion.text = VersionUpdateUtils.getCurrentVersionName()
		_vb.tvIcpNo2.text = "琼ICP备2025057605号-5A>"
		_vb.tvCacheSize.text = CacheUtils.getTotalCacheSize(requireActivity())
		_vb.swDebug.isChecked = VzanSPUtils.isDebugWebRecent()
		_vb.swTbs.isChecked = VzanSPUtils.isWebTbs()
		_vb.tvPushSet.visibleOrGone(false)

		_vb.itemHiddenInAudit.visibleOrGone(!VzanSPUtils.isAuditVersion())
		_vb.tvOpenTeenager.visibleOrGone(!"".contains(AppInitUtils.getUMChannelName()))

		_vb.rbCheckUpdate.visibleOrGone(!VzanSPUtils.isAuditVersion())
		_vb.llPatchUpdate.visibleOrGone(!VzanSPUtils.isAuditVersion())

		viewLifecycleOwner.lifecycleScope.launch {
			PatchStateHolder.stateFlow()
				.map { it }
				.collect { }
		}
	}

	private fun refresh() {

	}


	// 内核升级完成提示弹窗
	fun showCoreUpgradeDialog() {
		activity?.let {
			// dialogShown keeps a second tap from stacking another dialog while one is open; the
			// dismiss listener clears it on every exit path.
			if (!it.isFinishing && !dialogShown) {
				dialogShown = true
				val deviceWidth = AppGlobals.getApplication().resources.getDimensionPixelOffset(com.vellevik.lib_res.R.dimen.x600)
				if (!it.isFinishing) {
					val mDialog = MsgDialog(it, deviceWidth)
					it.lifecycle.addObserver(mDialog)
					mDialog.setOnDismissListener {
						dialogShown = false
					}
					mDialog.setOnShowListener { }

					mDialog.mViewBinding.tvTitle.apply {
						text = "提示"
						visibleOrGone("提示".isNotEmpty())
					}
					mDialog.mViewBinding.tvContent.apply {
						text = "内核版本升级完成，重启应用后生效。"
						visibleOrGone("内核版本升级完成，重启应用后生效。".isNotEmpty())
					}
					mDialog.mViewBinding.tvCancel.text = "取消"
					mDialog.mViewBinding.tvCancel.setOnClickListener {
						dialogShown = false
						mDialog.dismiss()
					}
					mDialog.mViewBinding.tvConfirm.text = "确定"
					mDialog.mViewBinding.tvConfirm.setOnClickListener {
						mDialog.dismiss()
					}
					mDialog.setCancelable(true)
					mDialog.setCanceledOnTouchOutside(true)

					mDialog.show()
				}
			}
		}
	}

	override fun createBinding(
		inflater: LayoutInflater,
		container: ViewGroup?
	): FragmentSoftwareSettingsBinding {
		return FragmentSoftwareSettingsBinding.inflate(inflater, container, false)
	}

	override fun onResume() {
		super.onResume()
		lifecycleScope.launch {
			val params = HashMap<String, String>()
			params["appid"] = "xiaodandian"
			val result = AppManager.getMsgSetting(params)
			dismissLoading()
			if (result.isSuccess) {
				val msgSettingBean = result.data
				if (msgSettingBean != null) {
					// Compared with the value loaded at construction, which is null when no
					// setting was saved, so the first non-null result counts as a change. The SP
					// save and the JPush tag reset run only on a change, not on every resume.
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

	private fun showClearCacheDialog() {
		StyledMessageDialog.showStyledMessage(
			requireActivity(),
			"提示",
			"是否清空缓存？",
			"确定",
			"取消",
			com.norvovia.R.color.checkout_confirm_bg_color,
			com.norvovia.R.color.checkout_cancel_bg_color,
			onConfirmClick = {
				CacheUtils.clearAllCache(requireActivity())
				_vb.tvCacheSize.text = CacheUtils.getTotalCacheSize(requireActivity())
			},
			onCancelClick = { }
		)
	}

	private fun checkNewVersion() {
		VersionUpdateUtils.checkHasNewVersion(lifecycleScope, true)
	}

	private fun onDebugSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
		// Setting isChecked from code, as initData does, also fires this listener; only a real tap
		// should save the flag and push it to live rooms.
		if (!buttonView.isPressed) {
			return
		}
		VzanSPUtils.setDebugWebRecent(isChecked)
		LiveRoomsSwitchUtils.pushWebDebug()
	}

	private fun onTbsSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
		// Same guard as the debug switch: the restored state from initData must not re-save,
		// re-init the kernel or push again.
		if (!buttonView.isPressed) {
			return
		}
		VzanSPUtils.setWebTbs(isChecked)
		// The kernel is only initialised when turning it on; turning it off just saves the flag,
		// and live rooms are notified either way.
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

	private fun shareLogFile() {
		// Drops a quick second tap so the share sheet is not opened twice.
		if (isFastDoubleClick()) {
			return
		}
		// Any failure while reading or sharing the crash file is swallowed, and nothing is shared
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
		StyledMessageDialog.showStyledMessage(
			requireActivity(),
			"提示",
			"确定注销该账号？",
			"确定",
			"取消",
			com.norvovia.R.color.checkout_confirm_bg_color,
			com.norvovia.R.color.checkout_cancel_bg_color,
			onConfirmClick = { IntentUtils.logout(requireActivity()) },
			onCancelClick = { }
		)
	}

	private fun uploadDebugLog() {
		lifecycleScope.launch {
		}
	}

	private fun uploadAppLog() {
		// 手动触发日志上报
		AppLogUploadManager.startManualUpload()
	}

	private fun showExitLoginDialog() {
		StyledMessageDialog.showStyledMessage(
			requireActivity(),
			"提示",
			"您确定要退出登录？",
			"确定",
			"取消",
			com.norvovia.R.color.checkout_confirm_bg_color,
			com.norvovia.R.color.checkout_cancel_bg_color,
			onConfirmClick = { IntentUtils.logout(requireActivity()) },
			onCancelClick = { }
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
		val packageName = AppGlobals.getContext().packageName
		val uri = "market://details?id=$packageName".toUri()
		val intent = Intent(Intent.ACTION_VIEW, uri)
		// NEW_TASK lets the store open in its own task instead of stacking on this one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		startActivity(intent)
	}

	private fun openPersonalInfoCollection(it: View?) {
		NormalActivity.createIntent(
			requireActivity(),
			InfoCollectionPersonalFragment::class.java
		)
	}

	private fun onSpFlagChanged(buttonView: CompoundButton, isChecked: Boolean) {
		// Skips the callback fired by restoring isChecked above, so only user taps write the
		// preference.
		if (!buttonView.isPressed) {
			return
		}
		VzanSPUtils.setWebviewUseLocalCache(isChecked)
	}

	private fun openMyQrCode(it: View?) {
		viewLifecycleOwner.lifecycleScope.launch {
			showCoreUpgradeDialog()
		}
	}

	private fun openFileChooser(it: View?) {
		val url = "file:///android_asset/H5SelectFile.html"
		val bundle = Bundle()
		bundle.putString("url", url)
		// Picks the page host to match the saved web-kernel switch.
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
		NormalActivity.createIntent(
			requireActivity(),
			TestFragment::class.java
		)
	}
}
