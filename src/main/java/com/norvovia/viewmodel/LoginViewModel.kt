/*
 * Runs a login screen's logic: the public entry points show a loading indicator and start their
 * work on viewModelScope, handing off to request helpers such as wechatLoginBody and
 * phoneLoginV2Request. Results reach the UI through several shared flows (toasts, loading, login
 * events, cookies, invite relation) and through a state flow holding the current LoginUIStyleBean,
 * which refreshLoginUIStyleConfig picks from the stored loginMethod setting. WeChat login takes
 * two calls: wxLogin sends an SDK authorization request, and the code WeChat returns is passed in
 * separately through wechatLogin, which drops repeats and cancels any earlier attempt.
 * buildLoginErrorMessage turns a failed request's exception chain into a message the user can
 * read.
 */
package com.norvovia.viewmodel

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.SendReqCallback
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import com.norvovia.bean.LoginInfoEntity
import com.norvovia.bean.LoginUIStyleBean
import com.norvovia.utils.LoginUtils
import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLProtocolException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class LoginViewModel : BaseViewModel() {

    internal val logTag = "LoginViewModel ==>"
    var loginInfo: LoginInfoEntity? = null
    var callbackUri: Uri? = null
    /**
     * Last WeChat code passed to wechatLogin. Nothing in wechatLogin resets it, so the same code
     * is still ignored after its first attempt has finished.
     */
    private var lastWechatCode: String? = null
    /**
     * Holds the running WeChat login coroutine, so a newer code can cancel it before starting its
     * own.
     */
    private var wechatLoginJob: Job? = null

    /**
     * These are MutableSharedFlow instances with no replay. A value emitted while nothing is
     * collecting is dropped, and emit suspends until the active collectors have received it.
     */
    private val _loginInfoFlow by lazy { MutableSharedFlow<LoginInfoEntity>() }
    /**
     * The getter exposes the mutable type, so callers can emit into it as well as collect.
     */
    val loginInfoFlow: MutableSharedFlow<LoginInfoEntity> get() = _loginInfoFlow

    private val _toastFlow by lazy { MutableSharedFlow<String>() }
    val toastFlow: MutableSharedFlow<String> get() = _toastFlow

    private val _loadingFlow by lazy { MutableSharedFlow<Boolean>() }
    val loadingFlow: MutableSharedFlow<Boolean> get() = _loadingFlow

    private val _loginSuccessFlow by lazy { MutableSharedFlow<Boolean>() }
    val loginSuccessFlow: MutableSharedFlow<Boolean> get() = _loginSuccessFlow

    private val _cookieFlow by lazy { MutableSharedFlow<CookieBean>() }
    internal val cookieFlow: MutableSharedFlow<CookieBean> get() = _cookieFlow
    /**
     * Read-only view of cookieFlow for outside collectors, while cookieFlow itself stays internal
     * to the module.
     */
    val cookieStateFlow by lazy { cookieFlow.asSharedFlow() }

    private val _inviteRelationFlow by lazy { MutableSharedFlow<Boolean>() }
    val inviteRelationFlow: MutableSharedFlow<Boolean> get() = _inviteRelationFlow

    private val _loginEventFlow by lazy { MutableSharedFlow<Int>() }
    val loginEventFlow: MutableSharedFlow<Int> get() = _loginEventFlow

    /**
     * Unlike the other flows this is a StateFlow that starts at null. A late collector of
     * uiStyleFlow still receives the latest style, and setting a value equal to the current one
     * emits nothing.
     */
    private val _uiStyleState by lazy { MutableStateFlow<LoginUIStyleBean?>(null) }
    val uiStyleFlow: SharedFlow<LoginUIStyleBean?> by lazy { _uiStyleState.asSharedFlow() }

    var initialStyleFlag = true

    private val _isLoggedInFlow by lazy { MutableSharedFlow<Boolean>() }
    val isLoggedInFlow: MutableSharedFlow<Boolean> get() = _isLoggedInFlow

    /**
     * Created once, on first access, with the application context and registered under the same
     * app id that was passed to createWXAPI.
     */
    private val wxApi: IWXAPI? by lazy {
        WXAPIFactory.createWXAPI(
            AppContextHolder2.getContext(),
            "YOUR_WECHAT_APP_ID",
            true
        ).apply {
            registerApp("YOUR_WECHAT_APP_ID")
        }
    }

    /**
     * Example: codes A, A, B arrive in turn. The second A is ignored, and B cancels A's job,
     * records B and starts a new job, so this method never leaves two login jobs running at once.
     */
    fun wechatLogin(code: String) {
        // Ignore a repeated request for the same code
        if (code == lastWechatCode) {
            LogUtils.info(logTag, "wechatLogin 相同 code 已请求过，忽略重复请求")
            return
        }
        wechatLoginJob?.cancel()
        lastWechatCode = code
        showLoadingWithText("正在登录...")
        wechatLoginJob = viewModelScope.launch {
            wechatLoginBody(this, code)
        }
    }

    internal fun buildLoginErrorMessage(throwable: Exception,onFailureTriggered: Boolean): String {
        // Lists the exception and its causes, capped at MAX_THROWABLE_DEPTH entries, which also
        // bounds the walk if a cause chain loops back on itself.
        val throwableChain = generateSequence<Throwable>(throwable) { current -> current.cause }.take( MAX_THROWABLE_DEPTH).toList()
        fun hasCause(type: Class<out Throwable>): Boolean {
            return throwableChain.any { type.isInstance(it) }
        }
        // Order matters because when takes the first true branch. SocketTimeoutException is an
        // InterruptedIOException, ConnectException and NoRouteToHostException are
        // SocketExceptions, and all of these are IOExceptions, so the IOException branch must stay
        // near the end. onFailureTriggered overrides every type check.
        val reason = when {
            onFailureTriggered -> "登录结果处理异常"
            throwable is HttpException -> "接口返回 HTTP ${throwable.code()}"
            throwable is EOFException -> "接口响应为空或不完整"
            throwable is JsonParseException || throwable is MalformedJsonException -> "接口响应解析失败"
            // Matches the message Retrofit gives when a suspend call declared with a non-null
            // return type receives an empty body.
            throwable is NullPointerException && throwable.message?.contains("response body type was declared as non-null") == true -> "接口未返回登录结果"
            throwable is UnknownHostException -> "DNS 域名解析失败"
            // For SSL failures, certificate-validity causes are checked first, then the
            // peer-verification subtype by message keyword, then chain and generic certificate
            // causes, and only then the protocol and handshake subclasses. An
            // SSLHandshakeException caused by a CertificateExpiredException therefore reports the
            // expiry.
            throwable is SSLException -> when {
                hasCause(CertificateExpiredException::class.java) -> "SSL/TLS 证书已过期，请核对设备时间"
                hasCause(CertificateNotYetValidException::class.java) -> "SSL/TLS 证书尚未生效，请核对设备时间"
                throwable is SSLPeerUnverifiedException && throwable.message?.contains("Hostname", ignoreCase = true) == true -> "SSL/TLS 证书主机名不匹配"
                throwable is SSLPeerUnverifiedException && throwable.message?.contains("pinning", ignoreCase = true) == true -> "SSL/TLS 证书固定校验失败"
                throwable is SSLPeerUnverifiedException -> "SSL/TLS 对端身份校验失败"
                hasCause(CertPathValidatorException::class.java) -> "SSL/TLS 证书链校验失败"
                hasCause(CertificateException::class.java) -> "SSL/TLS 证书校验失败"
                throwable is SSLProtocolException -> "TLS 协议异常"
                throwable is SSLHandshakeException -> "TLS 握手失败"
                else -> "SSL/TLS 安全连接异常"
            }
            // Reached only for a CertificateException thrown at the top level, not one wrapped in
            // an SSLException.
            throwable is CertificateException -> "SSL/TLS 证书校验失败"
            throwable is SocketTimeoutException -> "网络连接或读写超时"
            // Only the exact message "timeout" counts as the overall request limit. Any other
            // message, including null, is reported as an interruption.
            throwable is InterruptedIOException -> if (throwable.message == "timeout") "请求总超时" else "请求被中断"
            throwable is ConnectException -> when {
                // A null message makes both checks false and falls through to the generic reason.
                throwable.message?.contains("ECONNREFUSED", ignoreCase = true) == true -> "服务器拒绝连接"
                throwable.message?.contains("Connection refused", ignoreCase = true) == true -> "服务器拒绝连接"
                else -> "无法连接服务器"
            }
            throwable is NoRouteToHostException -> "无可用路由，无法访问服务器"
            throwable is SocketException -> when {
                throwable.message?.contains("reset", ignoreCase = true) == true -> "网络连接被重置"
                throwable.message?.contains("Broken pipe", ignoreCase = true) == true -> "网络连接写入中断"
                else -> "网络连接异常"
            }
            throwable is UnknownServiceException -> when {
                throwable.message?.contains("CLEARTEXT", ignoreCase = true) == true -> "系统禁止明文 HTTP 连接"
                else -> "连接协议或 TLS 配置不兼容"
            }
            throwable is ProtocolException -> "HTTP 协议异常"
            throwable is IOException -> "网络数据传输异常"
            else -> "请求处理异常"
        }
        // Prefer the message of the deepest cause
        val detail = throwableChain.lastOrNull()?.message?.takeIf { it.isNotBlank() } ?: throwable.message.orEmpty()
        // Only an empty detail drops the second line. The exception's simple class name is always
        // shown in parentheses.
        return if (detail.isEmpty()) {
            "微信登录失败：$reason（${throwable.javaClass.simpleName}）"
        } else {
            "微信登录失败：$reason（${throwable.javaClass.simpleName}）\n$detail"
        }
    }

    companion object {
        /**
         * Upper bound on how many entries of the cause chain buildLoginErrorMessage inspects.
         */
        private const val MAX_THROWABLE_DEPTH = 8
    }

    /**
     * Writes the cookie and the unionid as uid first, and only then emits 1, so collectors of
     * loginEventFlow can read both stored values.
     */
    internal suspend fun saveLoginInfo(loginInfoEntity: LoginInfoEntity) {
        val cookieBean = loginInfoEntity.toCookieBean()
        VzanSPUtils.saveWZANLoginSuccess(cookieBean)
        VzanSPUtils.setUid(loginInfoEntity.unionid)
        _loginEventFlow.emit(1)
    }

    /**
     * Only loginMethod 2 outside the audit version reaches jiguangLoginUIStyleConfig. Values -1,
     * 1, 3 and 4, and 2 in the audit version, select WeChatStyle. Any other value leaves the
     * current style as it is.
     */
    fun refreshLoginUIStyleConfig() {
        LogUtils.debug(logTag, "doRefreshLoginUIStyleConfig LOGIN_STYLE = 0")
        val loginMethod = VzanSPUtils.appBasicSetting.loginMethod
        when {
            loginMethod == -1 -> updateLoginUIStyle(LoginUIStyleBean.WeChatStyle.INSTANCE)
            // The audit checks must come before the plain 2 and 3 branches, since when stops at
            // the first match.
            loginMethod == 2 && VzanSPUtils.isAuditVersion ->updateLoginUIStyle(LoginUIStyleBean.WeChatStyle.INSTANCE)
            loginMethod == 3 && VzanSPUtils.isAuditVersion ->updateLoginUIStyle(LoginUIStyleBean.WeChatStyle.INSTANCE)
            loginMethod == 1->updateLoginUIStyle(LoginUIStyleBean.WeChatStyle.INSTANCE)
            loginMethod == 2   -> jiguangLoginUIStyleConfig()
            loginMethod == 3   -> updateLoginUIStyle(LoginUIStyleBean.WeChatStyle.INSTANCE)
            loginMethod == 4   -> updateLoginUIStyle(LoginUIStyleBean.WeChatStyle.INSTANCE)

        }
    }

    fun updateLoginUIStyle(loginUIStyleBean:LoginUIStyleBean) {
        LogUtils.debug(logTag, "jiguangLoginUIStyleConfig loginUIStyleBean = $loginUIStyleBean")
        // Assigning a StateFlow value needs no coroutine, so any of the style methods can call
        // this directly.
        _uiStyleState.value = loginUIStyleBean
    }


    /**
     * Reads loginMethod again: -1 gives WeChatStyle, 2 gives JIGUANGStyle and every other value
     * gives WeChatStyle. Called from refreshLoginUIStyleConfig, it therefore always selects
     * JIGUANGStyle.
     */
    fun jiguangLoginUIStyleConfig() {
        val isJiguangLogin =VzanSPUtils.appBasicSetting.loginMethod == 2
        LogUtils.debug(logTag,"jiguangLoginUIStyleConfig isJiguangLogin = $isJiguangLogin")
        if(VzanSPUtils.appBasicSetting.loginMethod == -1) {
            updateLoginUIStyle(LoginUIStyleBean.WeChatStyle.INSTANCE)

        } else if(isJiguangLogin ){
            updateLoginUIStyle(LoginUIStyleBean.JIGUANGStyle.INSTANCE)
        } else if(!isJiguangLogin ) {
            updateLoginUIStyle(LoginUIStyleBean.WeChatStyle.INSTANCE)
        } else {
            showLoading()
            viewModelScope.launch {
                val enabled = LoginUtils.getAppBasicSettingApi()
                val loginUIStyleBean = if (enabled) LoginUIStyleBean.JIGUANGStyle.INSTANCE else LoginUIStyleBean.WeChatStyle.INSTANCE
                updateLoginUIStyle(loginUIStyleBean)
                hideLoading()
            }
        }
    }

    /**
     * Launched on viewModelScope, so jiguangLoginRequest is cancelled when the ViewModel is
     * cleared.
     */
    fun onJIGUANGLogin(token: String) {
        showLoading()
        viewModelScope.launch {
            jiguangLoginRequest(token)
        }
    }

    fun sendSMSCode(phone: String) {
        // Loading is shown synchronously, before the coroutine runs sendSMSCodeBody.
        showLoadingWithText("发送验证码中...")
        viewModelScope.launch {
            sendSMSCodeBody(phone)
        }
    }

    fun sendAccountVerifiyCodeV3(phone: String) {
        showLoadingWithText("发送验证码中...")
        viewModelScope.launch {
            sendAccountVerifiyCodeV3Body(phone)
        }
    }

    /**
     * Each failure is reported twice: at once through ToastUtil and as an emission on toastFlow.
     * On success, the authorization code does not come back from sendReq; it arrives later through
     * wechatLogin.
     */
    fun wxLogin() {
        // Reading the lazy wxApi here is what first creates and registers the API.
        if (wxApi == null) {
            LogUtils.info(logTag, "wxLogin========IWXAPI未初始化成功")
            ToastUtil.showToast("微信IWXAPI未初始化成功")
            viewModelScope.launch {
                _toastFlow.emit("微信IWXAPI未初始化成功")
            }
        } else if (wxApi?.isWXAppInstalled == false) {
            LogUtils.info(logTag, "wxLogin========未安装微信")
            ToastUtil.showToast("您还未安装微信客户端")
            viewModelScope.launch {
                _toastFlow.emit("您还未安装微信客户端")
            }
        } else {
            // The scope asks for user info, and state is a fixed value that WeChat sends back with
            // its response.
            val req = SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                state = "app_wx_login"
            }
            LogUtils.info(logTag, "wxLogin========sendReq=======")
            // The callback only logs its flag; the success check below relies on the value sendReq
            // returns.
            val result = wxApi?.sendReq(req, object : SendReqCallback {
                override fun onSendFinish(b: Boolean) {
                    LogUtils.info(logTag, "wxLogin========onSendFinish: $b")
                    LogUtils.print("========onSendFinish=======${b}")
                }
            })
            if (!result!!) {
                LogUtils.info(logTag, "wxLogin========sendReq失败")
                ToastUtil.showToast("微信登录sendReq失败")
                viewModelScope.launch {
                    _toastFlow.emit("微信登录sendReq失败")
                }
            }
        }
    }


    fun onPhoneLoginV2(phone: String, code: String) {
        showLoadingWithText("登录中...")
        viewModelScope.launch {
            phoneLoginV2Request(phone, code)
        }
    }

    /**
     * Returns the token as "Bearer <token>", or null if nothing usable remains. Example: "  bearer
     * abc " trims to "bearer abc", the prefix matched case-insensitively is cut at index 7 to give
     * "abc", and the result is "Bearer abc". A null or blank token returns null.
     */
    private fun normalizeBearerToken(token: String?): String? {
        val cleanToken = token?.trim().takeUnless { it.isNullOrEmpty() } ?: return null
        val accessToken = when {
            cleanToken.startsWith("Bearer ", ignoreCase = true) -> cleanToken.substring(7)
            else -> cleanToken
        }.trim().takeUnless { it.isEmpty() } ?: return null
        return "Bearer " + accessToken
    }

    /**
     * Needs the authorization from loginInfo, set by an earlier WeChat login. Without a usable
     * token it shows a toast and returns before loading is shown, then calls the three-argument
     * overload with the normalized header.
     */
    fun bindAccountPhoneV3(phone: String, code: String) {
        val authorization = normalizeBearerToken(loginInfo?.authorization)
        if (authorization == null) {
            ToastUtil.showToast("微信登录凭证已失效，请重新登录")
            return
        }
        showLoadingWithText("登录中...")
        viewModelScope.launch {
            bindAccountPhoneV3(phone, code, authorization)
        }
    }

    fun joinJdt(inviteCode: String) {
        // Loading is shown before joinJdtRequest runs on viewModelScope.
        showLoading()
        viewModelScope.launch {
            joinJdtRequest(inviteCode)
        }
    }

    /**
     * Emits true only when isok and dataObj are both true, and false when isok is true but dataObj
     * is false or null. Any other isok shows the server's msg as a toast and emits nothing.
     * Loading is hidden before the result is examined, so every returned result clears it.
     */
    fun hasInviteRelation() {
        showLoading()
        viewModelScope.launch {
            val result = AppManager.hasInviteRelation()
            hideLoading()
            if (result.isok == true) {
                if (result.dataObj == true) _inviteRelationFlow.emit(true)
                else _inviteRelationFlow.emit(false)
            } else {
                result.msg?.let { ToastUtil.showToast(it) }
            }
        }
    }
}
