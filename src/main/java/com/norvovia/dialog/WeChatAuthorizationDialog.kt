/*
 * Shows a dialog that asks the user to authorize login through the WeChat SDK and reports a
 * Boolean result to a suspended caller. showDialog suspends until onResultCallBack fires.
 * Confirming sends a SendAuth request and sets mWxLoginGuidance to 3; the auth code later arrives
 * as a MessageEvent at the @Subscribe handler. For type 1 the code is handed to onCodeCallBack and
 * the result is false. Otherwise doAuthorization exchanges the code through AppManager.wechatAuth,
 * stores the returned cookie and token, and reports isSuccess. The dialog registers with
 * BusRegistry when created and unregisters on cancel or dismiss.
 */
package com.norvovia.dialog

import android.app.Activity
import android.app.Dialog
import com.blankj.utilcode.util.ActivityUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.vellevik.lib_base.R
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.BusRegistry
import com.vellevik.lib_base.utils.ClickThrottle
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import com.norvovia.databinding.DialogViewWechatAuthorizationBinding
import com.norvovia.utils.ConfigUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import views.ViewUtils

/**
 * 类说明：    用户登录授权弹框
 */
class WeChatAuthorizationDialog private constructor(activity: Activity, private val mSp: CharSequence, private val type: Int? = 0, private val onResultCallBack: (Boolean) -> Unit, private val onCodeCallBack: ((String) -> Unit)? = null) : Dialog(activity, R.style.MsgDialogThemeR16) {

    /**
     * Holds the authorization coroutine; it is cancelled when a new request starts and when the
     * dialog is cancelled.
     */
    private var mJob: Job? = null
    /**
     * Created on first use and registered with the same app id it was created with.
     */
    private val mWxApi: IWXAPI? by lazy {
        val wXApi = WXAPIFactory.createWXAPI(AppContextHolder2.getContext(), "YOUR_WECHAT_APP_ID", true)
        wXApi.registerApp("YOUR_WECHAT_APP_ID")
        wXApi
    }

    private val mViewBinding by lazy { DialogViewWechatAuthorizationBinding.inflate(activity.layoutInflater) }

    /**
     * Back presses and outside touches cannot close the dialog, so it closes only through its own
     * buttons or the auth flow; the cancel listener stops any running request and unregisters from
     * the bus.
     */
    init {
        BusRegistry.register(this)
        setOnCancelListener {
            mJob?.cancel()
            BusRegistry.unregister(this)
        }
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setContentView(mViewBinding.root)
        initView()
    }

    companion object {
        /**
         * Suspends the caller until the dialog reports through onResultCallBack, for example true
         * after a successful wechatAuth. The dialog is created on the main dispatcher over
         * ActivityUtils' top activity.
         */
        suspend fun showDialog(sequence: CharSequence, type: Int? = 0, onCodeCallBack: ((String) -> Unit)? = null): Boolean = suspendCoroutine { continuation ->
            CoroutineScope(Dispatchers.Main).launch {
                WeChatAuthorizationDialog(ActivityUtils.getTopActivity(), sequence, type, {
                    continuation.resume(it)
                }, onCodeCallBack).show()
            }
        }
    }

    private fun doAuthorization(code: String) {
        ViewUtils.show(mViewBinding.loadingLayout.root)
        // Cancelling the previous job keeps an earlier request from also completing and reporting.
        mJob?.cancel()
        mJob = CoroutineScope(Dispatchers.Main).launch {
            val responseData = AppManager.wechatAuth(code)
            ViewUtils.hide(mViewBinding.loadingLayout.root)
            // The loading view is hidden either way, but the result is applied only while the
            // coroutine is still active, so a cancel during the request skips saving and the
            // callback.
            if (isActive) {
                val loginCookie: CookieBean? = responseData.dataBean
                if (loginCookie != null) {
                    // The cookie is saved, and the token when it is non-empty, only when
                    // needChangeUserInfo is true; a null dataBean saves nothing.
                    if (loginCookie.needChangeUserInfo == true) {
                        VzanSPUtils.saveWZANLoginSuccess(loginCookie)
                        if (!loginCookie.authorization.isNullOrEmpty()) {
                            VzanSPUtils.saveToken(loginCookie.authorization)
                        }
                    }
                }
                if (!responseData.isSuccess) {
                    ToastUtil.showError("msg:" + responseData.msg)
                }
                // This is the Dialog's cancel, which runs the cancel listener (cancelling this job
                // and unregistering) before the result is reported; the following line still runs
                // because no suspension point comes after it.
                cancel()
                onResultCallBack.invoke(responseData.isSuccess)
            }
        }
    }

    private fun initView() {
        mViewBinding.messageText.text = mSp
        mViewBinding.cancelButton.apply {
            setOnClickListener {
                // Clicks for which ClickThrottle.isThrottled(200) returns true are dropped.
                if (ClickThrottle.isThrottled(200)) {
                    return@setOnClickListener
                }
                // The result false is reported before the dialog closes.
                onResultCallBack.invoke(false)
                cancel()
            }
        }
        mViewBinding.confirmButton.apply {
            setOnClickListener {
                if (ClickThrottle.isThrottled(200)) {
                    return@setOnClickListener
                }
                jump2WeChat()
            }
        }
    }

    private fun jump2WeChat() {
        // Setting the value to 3 arms onMessageEvent, which ignores auth events unless the value
        // is 3 when they arrive.
        ConfigUtils.INSTANCE.mWxLoginGuidance.value = 3
        mWxApi?.apply {
            // If WeChat is not installed, only a toast is shown and the dialog stays open.
            if (!isWXAppInstalled) {
                ToastUtil.show("您还未安装微信客户端")
                return
            }
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = "app_wx_login"
            // The sendReq callback only logs; a false return from sendReq shows a toast.
            if (!sendReq(req) { successful: Boolean ->
                    LogUtils.i("========onSendFinish=======$successful")
                }) {
                ToastUtil.show("微信登录sendReq失败")
            }
        } ?: run {
            ToastUtil.show("微信IWXAPI未初始化成功")
        }
    }

    /**
     * Unregistering here also covers closes that do not go through cancel.
     */
    override fun dismiss() {
        super.dismiss()
        BusRegistry.unregister(this)
    }

    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent<*>) {
        // 微信登录回调事件
        if (event.code == 655365) {
            val loginGuidance = ConfigUtils.INSTANCE.mWxLoginGuidance.value
            // Events are ignored unless jump2WeChat has set the value to 3; null content is
            // ignored as well.
            if (loginGuidance == null || loginGuidance != 3) {
                return
            }
            val code = event.content
            if (code != null) {
                when (type) {
                    // Type 1 hands the raw code to onCodeCallBack and reports false, because no
                    // login is done in this dialog.
                    1 -> {
                        onCodeCallBack?.invoke(code)
                        onResultCallBack.invoke(false)
                        cancel()
                    }

                    else -> {
                        // Any other type, including null and the default 0, exchanges the code
                        // through doAuthorization.
                        doAuthorization(code)
                    }
                }
            }
        }
    }
}
