/*
 * Matches an external link with AppManager.onAppMatchLink, then acts on the result only if the
 * caller's scope is still active and the scanned account, room id and request version still equal
 * the snapshots taken when the handler was built. After the match, the response is logged and then
 * dispatched on dataBean.linkType to one of several helpers, each run on the main thread. Every
 * helper gets the same snapshots, so it can check them again. Cancellation ends silently; other
 * exceptions are logged, and a toast is shown only when the same staleness checks pass and the
 * debug flag is set.
 */
package com.norvovia.utils

import androidx.fragment.app.FragmentManager

import com.vellevik.lib_base.utils.GsonUtils
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import com.norvovia.uploadtool.LogUploadInfoUtils

import java.util.HashMap
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * expectedAccount is compared whole against IntentUtils.scanAccount(), and sourceVersion against
 * LiveRoomsSwitchUtils.requestVersion, so both must be captured before the request starts.
 */
class ShowH5TopicInDialogLinkHandler(
    private val sourceRoomId: String,
    private val topicUrl: String,
    private val url: String,
    private val expectedAccount: Triple<String, String, Boolean>,
    private val sourceVersion: Long,
    private val supportFragmentManager: FragmentManager
) {
    /**
     * No dispatcher switch happens before onAppMatchLink, so the request runs in the caller's
     * context; scope is used only for the isActive checks.
     */
    suspend fun handle(scope: CoroutineScope) {
        try {
            // Values are nullable strings; "link" is the topicUrl passed through
            // ShareTokenLinkUtils.format, and region is always "0".
            val params = HashMap<String, String?>().apply {
                put("zbid", sourceRoomId)
                put("link", ShareTokenLinkUtils.format(topicUrl))
                put("region", "0")
                // When both conditions hold, put replaces the earlier "link" entry with the fixed
                // text and adds isDemo=1; otherwise isDemo is absent.
                if (VzanSPUtils.isAuditVersion && url.contains("999003")) {
                    put(
                        "link",
                        "2033409753 CDOpy>lECkyG<5K8Gw3q 【星河好物助力乡村振兴】开播了！复制文案到【星河好物】app打开观看"
                    )
                    put("isDemo", "1")
                }
            }
            val mapBaseResponse = AppManager.onAppMatchLink(params)
            // Drop the result if the account, room or request changed while waiting.
            if (!scope.isActive) return
            // Each check returns silently. For example, if the user moves from room A to room B
            // during the request, getZBId() returns B, which is not equal to A, so nothing is
            // logged or opened.
            if (expectedAccount != IntentUtils.scanAccount()) return
            if (sourceRoomId != LiveRoomsSwitchUtils.getZBId()) return
            if (sourceVersion != LiveRoomsSwitchUtils.requestVersion) return

            // Any Exception from JSON conversion or upload is caught here, so logging never stops
            // the dispatch below.
            try {
                LogUploadInfoUtils.uploadInfo(
                    7007,
                    "0",
                    0,
                    "&event=onAppMatchLink&json=" + GsonUtils.toJson2(mapBaseResponse) + "&url=" + url
                )
            } catch (e: Exception) {
            }

            // A failed match ends handling; its msg is toasted only when isDebugWebRecent is set,
            // with "msg:null" shown when msg is null.
            if (!mapBaseResponse.isSuccess) {
                if (VzanSPUtils.isDebugWebRecent) {
                    ToastUtil.show(mapBaseResponse.msg ?: "msg:null")
                }
                return
            }

            // A null dataBean or a null linkType ends silently, and a linkType outside "0" to "6"
            // matches no branch, so nothing happens.
            val bean = mapBaseResponse.dataBean ?: return
            when (bean.linkType ?: return) {
                "0" -> {
                    // Types 0, 3, 4 and 6 act only when ruleType is "1"; if the user is not logged
                    // in, H5TopicLive is reset to "" and handling stops.
                    if (bean.ruleType == "1") {
                        if (!VzanSPUtils.isLoggedIn()) {
                            VzanSPUtils.setH5TopicLive("")
                            return
                        }
                        // Passes the main-thread scope, plus the snapshots, so the helper can
                        // check staleness again after the switch.
                        withContext(Dispatchers.Main) {
                            saveZbIdAndOpenH5TopicLive(
                                this,
                                expectedAccount,
                                sourceVersion,
                                sourceRoomId,
                                bean
                            )
                        }
                    }
                }

                "1" -> {
                    // Type 1 opens without a login or ruleType check.
                    withContext(Dispatchers.Main) {
                        openH5TopicInDialogIfCurrent(
                            this,
                            expectedAccount,
                            sourceVersion,
                            sourceRoomId,
                            bean,
                            topicUrl,
                            supportFragmentManager
                        )
                    }
                }

                "2" -> {
                    // The log is written before the login check, so it appears even when nothing
                    // is shown.
                    LogUtils.i(IntentUtils.TAG, "&event=getCommandRecognize&url=" + bean.link + "&Recognize=" + url)
                    // Unlike the ruleType branches, a logged-out user here gets no H5TopicLive
                    // reset; the link is simply ignored.
                    if (VzanSPUtils.isLoggedIn()) {
                        withContext(Dispatchers.Main) {
                            showH5TopicDialogIfCurrent(
                                expectedAccount,
                                sourceVersion,
                                sourceRoomId,
                                bean,
                                topicUrl,
                                supportFragmentManager
                            )
                        }
                    }
                }
                "3" -> {
                    if (bean.ruleType == "1") {
                        if (!VzanSPUtils.isLoggedIn()) {
                            VzanSPUtils.setH5TopicLive("")
                            return
                        }
                        withContext(Dispatchers.Main) {
                            saveTopicAndScan(
                                expectedAccount,
                                sourceVersion,
                                sourceRoomId,
                                bean
                            )
                        }
                    }
                }

                "4" -> {
                    if (bean.ruleType == "1") {
                        if (!VzanSPUtils.isLoggedIn()) {
                            VzanSPUtils.setH5TopicLive("")
                            return
                        }
                        withContext(Dispatchers.Main) {
                            saveZbIdAndOpenAgentLink(
                                this,
                                expectedAccount,
                                sourceVersion,
                                sourceRoomId,
                                bean
                            )
                        }
                    }
                }

                "5" -> {
                    // Type 5 has no login or ruleType condition and uses the alternate dialog
                    // helper.
                    withContext(Dispatchers.Main) {
                        showH5TopicDialogAlt(
                            expectedAccount,
                            sourceVersion,
                            sourceRoomId,
                            bean,
                            topicUrl,
                            supportFragmentManager
                        )
                    }
                }

                "6" -> {
                    if (bean.ruleType == "1") {
                        if (!VzanSPUtils.isLoggedIn()) {
                            VzanSPUtils.setH5TopicLive("")
                            return
                        }
                        withContext(Dispatchers.Main) {
                            saveZbIdAndOpenAgentLinkWithAgentId(
                                this,
                                expectedAccount,
                                sourceVersion,
                                sourceRoomId,
                                bean
                            )
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation ends the handling silently.
        } catch (e: Exception) {
            // Only the exception's class name is logged, not its message or stack.
            LogUtils.i(IntentUtils.TAG, "处理外部链接失败: " + e.javaClass.simpleName)
            // Uses the same staleness checks as the success path, so a failure from an outdated
            // request never shows a toast.
            if (scope.isActive &&
                expectedAccount == IntentUtils.scanAccount() &&
                sourceRoomId == LiveRoomsSwitchUtils.getZBId() &&
                sourceVersion == LiveRoomsSwitchUtils.requestVersion &&
                VzanSPUtils.isDebugWebRecent
            ) {
                ToastUtil.show("打开链接失败，请稍后重试")
            }
        }
    }
}
