/*
 * Answers one SSL error for errorUrl: a whitelisted URL is logged and allowed to proceed, while
 * any other URL is rejected and a dialog is shown.
 */
package com.norvovia.ui.web

import com.norvovia.uploadtool.LogUploadInfoUtils

/**
 * SSL证书错误处理
 *
 * 命中白名单时继续加载，否则取消请求并显示提示弹窗
 */
internal class OnReceivedSslErrorCoroutine(
    private val errorUrl: String,
    private val primaryError: Int?,
    private val client: NewWebViewClient,
    private val handler: Any,
) {
    suspend fun start() {
        if (H5SslWhitelistUtils.isUrlWhitelisted(errorUrl)) {
            LogUploadInfoUtils.uploadInfo(7411, "msg=命中白名单\n&webViewUrl=${client.getWebViewUrl()}\n&errorUrl=$errorUrl\n&primaryError=$primaryError")
            client.proceedSslError(handler)
        } else {
            // The handler is rejected before the dialog opens, so it is answered whatever the user
            // picks; the dialog's callback only navigates back.
            client.rejectSslError(handler)
            H5SslErrorDialog.showDialog(client.getWebViewUrl(), errorUrl, primaryError) {
                client.goBackFromSslError()
            }
        }
    }
}
