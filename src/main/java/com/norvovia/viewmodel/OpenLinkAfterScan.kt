/*
 * Saves the scanned room id, then opens the link. Whether to act is decided by the passed session
 * job, not by the calling coroutine. Only saveZbId returning true opens anything. A thrown
 * exception ends in at most one toast.
 */
package com.norvovia.viewmodel

import androidx.fragment.app.FragmentActivity
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.AppMatchLinkBean
import com.norvovia.utils.IntentUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

/**
 * 扫码后先调用 [saveZbId]，成功且协程仍活跃时打开链接；
 * 出错时仅在协程仍活跃、账户未变且页面未关闭时提示失败。
 */
internal suspend fun BaseWebViewViewModel.openLinkAfterScan(
    bean: AppMatchLinkBean,
    expectedAccount: Triple<String, String, Boolean>,
    host: FragmentActivity,
    sourceRoomId: String,
    sourceVersion: Long,
    link: String,
    session: Job
) {
    try {
        val ok = saveZbId(bean, expectedAccount, host, sourceRoomId, sourceVersion)
        // saveZbId suspends, so the session may have been cancelled meanwhile. Checking isActive
        // here stops a stale scan from opening the link.
        if (ok && session.isActive) {
            IntentUtils.startAgentActivity(host, link, VzanSPUtils.getEncryId())
        }
    } catch (e: CancellationException) {
        // Cancellation is caught before the general Exception branch, so a cancelled save ends
        // quietly with no failure toast.
        return
    } catch (e: Exception) {
        // The account is compared again because it may have switched during saveZbId. A finishing
        // or destroyed activity gets no toast either.
        if (session.isActive &&
            expectedAccount == getUserTriple() &&
            !host.isFinishing &&
            !host.isDestroyed
        ) {
            ToastUtil.m("打开链接失败，请稍后重试")
        }
    }
}
