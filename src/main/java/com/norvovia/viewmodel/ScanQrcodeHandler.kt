/*
 * Chains two view model steps for a scanned link. switchScanRoom runs first with the matched bean,
 * the expected account, the host and the source room and version. Only when it returns a non-null
 * cookie value is invokeScanAppCode called with the fragment, the link and that value. A null
 * result ends the flow with no further call.
 */
package com.norvovia.viewmodel

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.norvovia.bean.AppMatchLinkBean

/**
 * 扫码处理：先调用 callSwitchScanRoom，结果非空时再交给 callHandleScanAppCode 处理扫码链接。
 */
internal class ScanQrcodeHandler(
    private val viewModel: BaseWebViewViewModel,
    private val bean: AppMatchLinkBean,
    private val expectedAccount: Triple<String, String, Boolean>,
    private val host: FragmentActivity,
    private val sourceRoomId: String?,
    private val sourceVersion: Long,
    private val fragment: Fragment,
    private val link: String,
) {
    suspend operator fun invoke() {
        val scannedCookieVal = viewModel.switchScanRoom(
            bean,
            expectedAccount,
            host,
            sourceRoomId,
            sourceVersion,
        ) ?: return
        viewModel.invokeScanAppCode(
            fragment,
            host,
            link,
            scannedCookieVal,
            sourceRoomId,
            expectedAccount,
        )
    }
}
