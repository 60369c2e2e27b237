/*
 * Shows a dialog that reports an SSL error on an H5 page and offers to copy the details, export a
 * log or close the page. The companion showDialog attaches it to the activity at the top of
 * ActivityStackManager. The BaseDialog hooks createViewBinding, initView and initData fill it in.
 * initData uploads the page URL, the SSL URL and the error code, and puts the reply into
 * tvErrorMsg later, so that text can be empty when the dialog first appears.
 */
package com.norvovia.ui.web

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.base.BaseDialog
import com.norvovia.databinding.DialogSslErrorBinding
import com.norvovia.ui.web.utils.H5SslErrorUtils
import com.norvovia.utils.TimeUtils
import ext.debounceClick
import ext.setVisible
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class H5SslErrorDialog(
    context: Context,
    private val pageUrl: String?,
    private val sslUrl: String?,
    private val primaryError: Int?,
    private val doExportLog: () -> Unit
) : BaseDialog<DialogSslErrorBinding>(
    context,
    R.style.H5SslErrorStyle,
    ViewGroup.LayoutParams.WRAP_CONTENT,
    ViewGroup.LayoutParams.WRAP_CONTENT
) {

    companion object {
        fun showDialog(
            pageUrl: String?,
            sslUrl: String?,
            primaryError: Int?,
            doExportLog: () -> Unit,
        ) {
            // Returns without showing anything when no activity is tracked or the top activity is
            // finishing, because a dialog needs a live window.
            val curActivity = ActivityStackManager.currentActivity() ?: return
            if (curActivity.isFinishing) {
                return
            }
            H5SslErrorDialog(curActivity, pageUrl, sslUrl, primaryError, doExportLog).show()
        }
    }

    override fun createViewBinding(inflater: LayoutInflater, group: ViewGroup?): DialogSslErrorBinding {
        return DialogSslErrorBinding.inflate(inflater, group, false)
    }

    private fun copy() {
        try {
            val clipboardManager = AppContextHolder2.getContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip has three lines: the uid, the server reply shown in tvErrorMsg, and the
            // current time, for example "uid:123", the message, then "time:" with the current
            // time.
            val clipboardManagerData =
                    String.format("uid:%s\n%s\ntime:%s", VzanSPUtils.getUserId(), mViewBinding.tvErrorMsg.text, TimeUtils.getNowTime())
            clipboardManager.setPrimaryClip(ClipData.newPlainText("", clipboardManagerData))
            ToastUtil.show("复制成功~")
        } catch (e: Throwable) {
        }
    }

    override fun initData() {
        // Uses the main dispatcher so the suspend upload resumes on the UI thread and can write
        // the reply straight into the view.
        CoroutineScope(Dispatchers.Main).launch {
            val resp = H5SslErrorUtils.uploadSslErrorLog(pageUrl, sslUrl, primaryError)
            mViewBinding.tvErrorMsg.text = resp
        }
    }

    override fun initView() {
        mViewBinding.tvTips.text = String.format("截图反馈给到相关客服进行处理(%s)", TimeUtils.getTimeStrWithFormat(Date(), "yy-MM-dd HH:mm"))
        // Together these calls block dismissal by the back key or by outside taps, which leaves
        // tvClose as this view's way out.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        mViewBinding.tvUid.text = String.format("%s(err:%s)", VzanSPUtils.getUserId(), primaryError)
        mViewBinding.tvClose.debounceClick {
            // Finishes whichever activity is on top of the stack when tapped, which need not be
            // the one the dialog was shown on.
            val activity = ActivityStackManager.currentActivity()
            if (activity != null) {
                activity.finish()
            }
        }
        mViewBinding.tvExportLog.debounceClick {
            doExportLog()
        }
        // The export button is visible only when isPerfLogEnabled() returns true.
        mViewBinding.tvExportLog.setVisible(isPerfLogEnabled())
        mViewBinding.tvErrorMsg.setOnLongClickListener {
            copy()
            // Returning true consumes the long press, so no other long-click handling runs after
            // the copy.
            true
        }
    }
}
