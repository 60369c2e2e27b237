/*
 * Posts cookieVal to the accountChanged API and, if the account the caller expected is still
 * current, hands the returned cookie bean to the view model's cookieFlow. The caller passes in a
 * shared Boolean ref, which is set to true only after a successful emit, so it can tell afterwards
 * whether the host received the account. On every path, including cancellation and exceptions, the
 * finally block dismisses the loading dialog.
 */
package com.norvovia.viewmodel

import android.text.TextUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * 接口 accountChanged
 * 切换账号并把新 CookieBean 写进 cookieFlow。无论结果如何，结束时都会关闭加载框（dismissLoading）。
 */
internal class AccountChangedHandler(
    private val cookieVal: String,
    private val expectedAccount: Triple<String?, String?, Boolean>,
    private val viewModel: BaseWebViewViewModel,
    /** 是否已把账号交给宿主(cookieFlow) */
    private val handedToHost: Ref.BooleanRef,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val query = HashMap<String, String?>().apply {
                put("cookieVal", cookieVal)
            }
            val response = AppManager.accountChanged(query)
            // The result is dropped if the coroutine was cancelled or the user triple changed
            // during the request, so a stale response never reaches a different account.
            if (!scope.isActive || expectedAccount != viewModel.getUserTriple()) return
            if (response.isSuccess) {
                val cookieBean = response.dataObj
                val userId = cookieBean?.id
                if (cookieBean == null || userId.isNullOrBlank()) {
                    ToastUtil.m("账号信息为空，请重试")
                    return
                }
                //没有unionId则以本地读到的为准
                if (TextUtils.isEmpty(cookieBean.unionid)) {
                    cookieBean.unionid = VzanSPUtils.getUnionId()
                }
                //没有订阅者时不发射
                if (viewModel.cookieFlow.subscriptionCount.value == 0) return
                viewModel.cookieFlow.emit(cookieBean)
                // The flag is set only after emit returns, so true means the bean was actually
                // handed over.
                handedToHost.element = true
            } else {
                ToastUtil.j(response.msg)
            }
        } catch (e: CancellationException) {
            //协程取消不弹错误 toast
        } catch (e: Exception) {
            // The failure toast uses the same staleness check as the success path.
            if (scope.isActive && expectedAccount == viewModel.getUserTriple()) {
                ToastUtil.m("切换账号失败，请稍后重试")
            }
        } finally {
            viewModel.dismissLoading()
        }
    }
}
