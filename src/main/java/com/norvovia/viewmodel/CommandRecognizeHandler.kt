/*
 * Sends a pasted command text, together with the stored encrypted id, to the recognition API and
 * routes the result. A non-empty url is logged, uploaded as a 7007 event and emitted on
 * historyFlow. An empty url falls back to liveUrl and opens the topic live page on the current
 * activity. The loading dialog is dismissed as soon as the request returns, before any result
 * checks.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import com.norvovia.uploadtool.LogUploadInfoUtils
import com.norvovia.utils.IntentUtils

/**
 * 接口 getCommandRecognize
 * 口令识别：有 url 则发射到 historyFlow；仅有 liveUrl 则直接打开 H5TopicLive 页面。
 */
internal class CommandRecognizeHandler(
    private val url: String,
    private val viewModel: BaseWebViewViewModel,
) {
    suspend operator fun invoke() {
        val query = HashMap<String, String?>().apply {
            put("url", url)
            put("cookieVal", VzanSPUtils.getEncryId())
            // 该版本下遇到 999003 改用演示口令
            if (VzanSPUtils.isAuditVersion && url.contains("999003")) {
                put(
                    "url",
                    "2033409753 CDOpy>lECkyG<5K8Gw3q 【禾悦好物助力乡村振兴】开播了！复制文案到【禾悦好物】app打开观看",
                )
                put("isDemo", "1")
            }
        }
        val response = AppManager.getCommandRecognize(query)
        viewModel.dismissLoading()
        if (!response.isSuccess) {
            val m = response.msg
            if (null != m) ToastUtil.m(m) else ToastUtil.m("接口异常")
            return
        }
        val data = response.dataObj
        if (null == data) {
            ToastUtil.m("接口异常")
            return
        }
        // If the url is null or empty, liveUrl is required: when it is also missing, a toast is
        // shown instead.
        if (data.url.isNullOrEmpty()) {
            val directLiveUrl = data.liveUrl
                ?: run { ToastUtil.m("接口异常"); return }
            LogUtils.i(
                viewModel.TAG,
                "&event=getCommandRecognize&url=$directLiveUrl&Recognize=$url"
            )
            LogUploadInfoUtils.uploadInfo(
                7007,
                "0",
                0L,
                "&event=getCommandRecognize&url=$directLiveUrl&Recognize=$url"
            )
            // If there is no current activity, nothing opens and no toast is shown.
            IntentUtils.startH5TopicLiveActivity(ActivityStackManager.currentActivity() ?: return, directLiveUrl)
        } else {
            LogUtils.i(
                viewModel.TAG,
                "&event=getCommandRecognize&url=${data.url}&Recognize=$url"
            )
            LogUploadInfoUtils.uploadInfo(
                7007,
                "0",
                0L,
                "&event=getCommandRecognize&url=${data.url}&Recognize=$url"
            )
            viewModel.historyFlow.emit(data)
        }
    }
}
