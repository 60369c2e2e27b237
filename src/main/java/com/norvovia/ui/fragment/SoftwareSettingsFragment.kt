package com.norvovia.ui.fragment

import android.os.Process
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.vellevik.lib_base.base.HomeService
import com.quabenia.utils.InstallChecking
import com.quabenia.utils.InstallDownloading
import com.quabenia.utils.InstallFailed
import com.quabenia.utils.InstallIdle
import com.quabenia.utils.InstallInstalling
import com.quabenia.utils.InstallSuccess
import com.quabenia.utils.LocalInstallUtils
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.base.BaseVmDbFragment
import com.vellevik.lib_base.base.MsgDialog
import com.vellevik.lib_base.utils.AppExitHelper
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_res.R
import com.norvovia.databinding.FragmentSoftwareSettingsBinding
import com.norvovia.logging.AppLogUploadManager
import kotlinx.coroutines.launch
import views.ViewUtils

class SoftwareSettingsFragment :
    BaseVmDbFragment<SoftwareSettingsViewModel, FragmentSoftwareSettingsBinding>() {

    private var isDialogShown = false
    private var isChecking = false

    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // A cancelled picker or a result without a URI returns here, so nothing is resolved or
            // installed.
            val uri = it.data?.data ?: return@registerForActivityResult
            lifecycleScope.launch {
                // Resolving runs inside the coroutine. A null or empty path ends silently, with no
                // toast and no loading view.
                val filePath = LocalInstallUtils.resolveFilePath(uri)
                if (!filePath.isNullOrEmpty()) {
                    ToastUtil.show("开始安装~")
                    ViewUtils.show(viewBinding.loadingView)
                    LocalInstallUtils.install(filePath)
                }
            }
        }

    override fun initData() {
        lifecycleScope.launch {
            // Collection stops whenever the fragment drops below STARTED and starts again on the
            // next start, so views are only touched while visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                AppLogUploadManager.uploadStateFlow().collect { state ->
                    viewBinding.layoutUploadPlayerLog.isEnabled = !state.isRunning
                    // toInt truncates, so a progress of 42.7 gives " 42%", and a null progress
                    // adds nothing.
                    val progressText = state.progress?.let { " ${it.toInt()}%" } ?: ""
                    val status = state.statusText + progressText
                    viewBinding.tvUploadPlayerLog.text =
                        if (status == "上传日志") "上传 COS 日志" else "上传 COS 日志 · $status"
                    val currentActivity = activity
                    // The dialog needs a live activity window, so errors are only reported while
                    // the activity is neither finishing nor destroyed.
                    if (state.error != null && currentActivity != null &&
                        !currentActivity.isFinishing && !currentActivity.isDestroyed
                    ) {
                        // A null message means no dialog is shown for this error.
                        val message = AppLogUploadManager.buildFailureMessage(state.errorInfo)
                        if (message != null) {
                            val width = AppContextHolder2.getContext().resources
                                .getDimensionPixelOffset(R.dimen.x600)
                            if (!currentActivity.isFinishing) {
                                MsgDialog(currentActivity, width).apply {
                                    // The dialog observes the activity lifecycle and is
                                    // unregistered on dismiss, so the lifecycle does not keep
                                    // holding it.
                                    currentActivity.lifecycle.addObserver(this)
                                    setOnDismissListener {
                                        currentActivity.lifecycle.removeObserver(this)
                                    }
                                    setOnShowListener { }
                                    val title = "COS 日志上传失败"
                                    mViewBinding.tvTitle.text = title
                                    ViewUtils.setVisible(mViewBinding.tvTitle, title.isNotEmpty())
                                    mViewBinding.tvContent.text = message
                                    ViewUtils.setVisible(mViewBinding.tvContent, message.isNotEmpty())
                                    mViewBinding.tvCancel.text = "关闭"
                                    mViewBinding.tvCancel.setOnClickListener { dismiss() }
                                    mViewBinding.tvConfirm.text = "知道了"
                                    mViewBinding.tvConfirm.setOnClickListener { dismiss() }
                                    setCancelable(true)
                                    setCanceledOnTouchOutside(true)
                                }.show()
                            }
                        }
                    }
                }
            }
        }
        // This collector is not tied to STARTED and keeps running until the fragment's lifecycle
        // scope ends.
        lifecycleScope.launch {
            HomeService.installState.collect { state ->
                val version = "26.11.19.154009"
                when (state) {
                    InstallIdle -> {
                        viewBinding.nowVersion.text = version
                        ViewUtils.gone(viewBinding.loadingView)
                    }
                    InstallChecking -> {
                        // Progress text and the loading view appear only while isChecking is true;
                        // otherwise the version stays shown.
                        viewBinding.nowVersion.text = if (isChecking) "检查中..." else version
                        ViewUtils.setVisible(viewBinding.loadingView, isChecking)
                    }
                    InstallDownloading -> {
                        viewBinding.nowVersion.text = if (isChecking) "下载中..." else version
                        ViewUtils.setVisible(viewBinding.loadingView, isChecking)
                    }
                    InstallInstalling -> {
                        viewBinding.nowVersion.text = if (isChecking) "安装中..." else version
                        ViewUtils.setVisible(viewBinding.loadingView, isChecking)
                    }
                    InstallSuccess -> {
                        viewBinding.nowVersion.text = if (isChecking) "安装成功" else version
                        ViewUtils.gone(viewBinding.loadingView)
                        // This runs on every InstallSuccess the flow emits.
                        onInstallSuccess()
                    }
                    InstallFailed -> {
                        viewBinding.nowVersion.text = if (isChecking) "安装失败" else version
                        ViewUtils.gone(viewBinding.loadingView)
                    }
                }
            }
        }
    }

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
                    // This resets on every kind of dismissal, including back and outside touch.
                    isDialogShown = false
                }
                setOnShowListener { }
                mViewBinding.tvTitle.text = title
                ViewUtils.setVisible(mViewBinding.tvTitle, title.isNotEmpty())
                val message = "清理缓存"
                mViewBinding.tvContent.text = message
                ViewUtils.setVisible(mViewBinding.tvContent, message.isNotEmpty())
                mViewBinding.tvCancel.text = "取消"
                mViewBinding.tvCancel.setOnClickListener {
                    isDialogShown = false
                    dismiss()
                }
                mViewBinding.tvConfirm.text = "确定"
                mViewBinding.tvConfirm.setOnClickListener {
                    // Exits the app and kills the process.
                    AppExitHelper.exitApp()
                    Process.killProcess(Process.myPid())
                    dismiss()
                }
                setCancelable(true)
                setCanceledOnTouchOutside(true)
            }.show()
            isDialogShown = true
        }
    }

    private fun onInstallSuccess() {
    }
}
