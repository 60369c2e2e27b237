/*
 * Acts as the WeChat SDK callback screen: onCreate and onNewIntent hand the launching intent to
 * the IWXAPI, which calls back onReq for requests started from WeChat or onResp for results of
 * login, share, payment, mini program and business view calls. onReq may open HomeActivity with
 * the message's link, while onResp logs the result, lets the short video module claim it, posts a
 * WechatResponseEvent on EventBus, shows error toasts and routes by type. Every path ends in
 * finish(), and onDestroy detaches the lazily created API.
 */
package com.norvovia.base

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import org.greenrobot.eventbus.EventBus

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ShareUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.flutter.platform.ShortVideoWechat
import com.norvovia.logging.AppPaymentLog
import com.norvovia.ui.HomeActivity
import com.norvovia.uploadtool.LogUploadInfoUtils

/**
 * 处理微信 SDK 的请求与回调结果。
 */
open class BaseWXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Created on first access, normally in handleIntent2; onDestroy also reads it, which creates
     * it there if it was never used before.
     */
    val wxApi: IWXAPI by lazy { createWxApi(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent2(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent() calls see it rather than the intent that
        // first launched the activity.
        setIntent(intent)
        handleIntent2(intent)
    }

    override fun onReq(baseReq: BaseReq?) {
        try {
            // 从微信消息打开时，messageExt 作为跳转链接交给首页
            if (baseReq is ShowMessageFromWX.Req && baseReq.type == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
                // A null message, a null extension or a blank string opens nothing; for example a
                // messageExt of "   " is dropped and the activity just finishes.
                baseReq.message?.messageExt
                    ?.takeIf { it.isNotBlank() }
                    ?.let { schemeString ->
                        startActivity(
                            Intent(this, HomeActivity::class.java)
                                .setData(Uri.parse(schemeString))
                        )
                    }
            }
        } finally {
            // Runs even if parsing the link or starting the activity throws, so the screen closes
            // on every path.
            finish()
        }
    }

    override fun onResp(baseResp: BaseResp?) {
        // Logged before any early return, so null responses and ones claimed by the short video
        // module are recorded too.
        AppPaymentLog.handleWechatResponse(baseResp, "BaseWXEntryActivity")
        // 先交给短视频模块处理，已处理则直接结束。
        if (ShortVideoWechat.onResponse(baseResp)) {
            finish()
            return
        }

        if (baseResp == null) {
            finish()
            return
        }
        try {
            LogUtils.debug("WXEntryActivity", "type=${baseResp.type}, errCode=${baseResp.errCode}")
            // Subscribers get every non-null response that the short video module did not claim,
            // whatever its error code, before toasts and per-type handling run.
            EventBus.getDefault().post(WechatResponseEvent.from(baseResp))

            // 登录被用户取消或拒绝授权时不提示错误。
            val isCanceled = baseResp is SendAuth.Resp &&
                (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ||
                    baseResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED)
            // Auth responses are left out here because the SendAuth branch below shows its own
            // message; any other type with a non-OK code, including cancel, goes to
            // showResultToast.
            if (baseResp.errCode != BaseResp.ErrCode.ERR_OK && !isCanceled && baseResp !is SendAuth.Resp) {
                showResultToast(baseResp)
            }

            when (baseResp) {
                is SendMessageToWX.Resp -> ShareUtils.onResponse(baseResp)
                is SendAuth.Resp -> if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                    val code = baseResp.code
                    if (code.isNullOrBlank()) {
                        ToastUtil.showToast("微信授权未返回有效 code，请重试")
                        // Returning inside try still runs the finally block, so the activity
                        // finishes with no further step.
                        return
                    }
                } else if (!isCanceled) {
                    // Reached only for failed logins that were neither cancelled nor denied, so
                    // each such failure shows its raw error code.
                    ToastUtil.showToast("微信登录失败（${baseResp.errCode}）")
                }
                is WXLaunchMiniProgram.Resp -> logLaunchMiniProgramResult(baseResp)
            }
        } finally {
            finish()
        }
    }

    override fun onDestroy() {
        wxApi.detach()
        super.onDestroy()
    }

    fun handleIntent2(data: Intent?) {
        try {
            // Short-circuits on a null intent so handleIntent never gets null; false means the SDK
            // did not take the intent and no callback will close the activity.
            val handled = data != null && wxApi.handleIntent(data, this)
            if (!handled) {
                LogUtils.info("WXEntryActivity", "未能识别微信回调")
                finish()
            }
        } catch (e: Exception) {
            // Only the exception class name is logged, not its message.
            LogUtils.info("WXEntryActivity", "处理微信回调失败：${e.javaClass.simpleName}")
            finish()
        }
    }

    fun logLaunchMiniProgramResult(resp: WXLaunchMiniProgram.Resp) {
        LogUtils.info(
            "WXEntryActivity",
            "拉起小程序结果 errCode=${resp.errCode}, errStr=${resp.errStr}, extMsg=${resp.extMsg}",
        )
        // The upload runs only while this debug flag is set, and any exception from it is
        // swallowed so it cannot interrupt the finish() in onResp.
        if (VzanSPUtils.isDebugWebRecent) {
            try {
                LogUploadInfoUtils.uploadInfo(
                    7112,
                    "0",
                    0L,
                    "&event=COMMAND_LAUNCH_WX_MINIPROGRAM&errCode=${resp.errCode}&errStr=${resp.errStr}&extMsg=${resp.extMsg}",
                )
            } catch (e: Exception) {
            }
        }
    }

    fun showResultToast(resp: BaseResp) {
        // Picks the operation label from the command type; an unrecognised type falls back to a
        // generic label.
        val operation = when (resp.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> "微信登录"
            ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> "微信分享"
            ConstantsAPI.COMMAND_PAY_BY_WX -> "微信支付"
            ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM -> "打开微信小程序"
            ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW -> {
                // The safe cast yields null for other response classes, so only a
                // WXOpenBusinessView.Resp with exactly that businessType gets the receipt label.
                if ((resp as? WXOpenBusinessView.Resp)?.businessType == "requestMerchantTransfer") {
                    "微信确认收款"
                } else {
                    "打开微信业务页面"
                }
            }
            else -> "微信操作"
        }
        val reason = when (resp.errCode) {
            BaseResp.ErrCode.ERR_COMM -> "微信处理异常，请稍后重试"
            BaseResp.ErrCode.ERR_SENT_FAILED -> "微信未能完成本次请求，请稍后重试"
            BaseResp.ErrCode.ERR_AUTH_DENIED -> "微信未允许本次操作"
            BaseResp.ErrCode.ERR_UNSUPPORT -> "当前微信版本不支持，请升级微信后重试"
            BaseResp.ErrCode.ERR_BAN -> "本次操作被微信限制，请联系客服"
            // Cancellation returns early with a neutral toast instead of the error toast below;
            // for example a cancelled share shows "已取消微信分享".
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                ToastUtil.showToast("已取消$operation")
                return
            }
            else -> "请稍后重试或联系客服"
        }
        // For example a payment response with ERR_UNSUPPORT produces the payment label, the
        // upgrade hint and the numeric code in one error toast.
        ToastUtil.showErrorToast("${operation}失败：$reason（错误码：${resp.errCode}）")
    }

    companion object {
        /**
         * The third argument true asks the SDK to check the app signature when it is used.
         */
        fun createWxApi(activity: BaseWXEntryActivity): IWXAPI =
            WXAPIFactory.createWXAPI(
                activity,
                "YOUR_WECHAT_APP_ID",
                true,
            )
    }
}
