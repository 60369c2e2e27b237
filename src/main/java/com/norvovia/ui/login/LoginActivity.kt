package com.norvovia.ui.login

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import cn.jiguang.verifysdk.api.JVerificationInterface
import com.norvovia.bean.LoginUIStyleBean
import com.norvovia.databinding.ActivityJiGuangLoginBinding
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.JiGuangLoginUtils
import com.norvovia.utils.LoginUtils
import com.norvovia.viewmodel.LoginViewModel
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.BusRegistry
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import ext.gone
import ext.visible
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The login page, in the style LoginViewModel chooses from the server's login method (the app's
 * basic setting, fetched as the page opens). In the WeChat style logging in goes through WeChat
 * authorisation once the agreements are accepted: the code WeChat returns (event 655365) is
 * exchanged by LoginViewModel.wechatLogin; a new user first binds a phone (BindWxPhoneActivity). In
 * the one-click style the page shows the phone's masked number that JiGuang's verification SDK
 * takes, and logs that number in with the SDK's token; it keeps the WeChat look when the SDK has no
 * number. Other ways (otherLoginText) is the phone and code login (PhoneLoginActivity). A logged-in
 * user goes on to the home page.
 */
class LoginActivity : BaseActivity<LoginViewModel, ActivityJiGuangLoginBinding>() {

    private var oneClick = false

    override fun getViewModelClass(): Class<LoginViewModel> = LoginViewModel::class.java

    override fun createViewBinding(): ActivityJiGuangLoginBinding = ActivityJiGuangLoginBinding.inflate(layoutInflater)

    override fun initView() {
        BusRegistry.register(this)
        binding.loginText.setOnClickListener {
            if (!binding.policyCheckBox.isChecked) {
                ToastUtil.show("请先阅读并勾选同意《用户协议》和《隐私政策》")
                return@setOnClickListener
            }
            if (oneClick) oneClickLogin() else viewModel.wxLogin()
        }
        binding.otherLoginText.setOnClickListener { startActivity(Intent(this, PhoneLoginActivity::class.java)) }
    }

    override fun initData() {
        lifecycleScope.launch {
            viewModel.loginInfoFlow.collect { IntentUtils.startBindWxPhoneActivity(this@LoginActivity, it, 0) }
        }
        lifecycleScope.launch {
            viewModel.loginEventFlow.collect { if (it != 0) goHome() }
        }
        lifecycleScope.launch {
            viewModel.cookieStateFlow.collect { goHome() }
        }
        lifecycleScope.launch {
            viewModel.uiStyleFlow.collect { showStyle(it) }
        }
        lifecycleScope.launch {
            LoginUtils.getAppBasicSettingApi()
            viewModel.refreshLoginUIStyleConfig()
        }
    }

    private fun showStyle(style: LoginUIStyleBean?) {
        oneClick = false
        binding.phoneText.gone()
        binding.loginText.text = "微信登录"
        if (style !is LoginUIStyleBean.JIGUANGStyle) return
        JVerificationInterface.preLogin(this, 5000) { code, _, operatorReturn ->
            if (code != 7000) return@preLogin
            oneClick = true
            binding.phoneText.text = operatorReturn.optString("securityNum")
            binding.phoneText.visible()
            binding.loginText.text = "本机号码一键登录"
            JiGuangLoginUtils.setLoadingView(binding.loadingView.root)
        }
    }

    private fun oneClickLogin() {
        binding.loadingView.root.visible()
        JVerificationInterface.loginAuth(this, true) { code, content, _, _ ->
            if (code == 6000) {
                viewModel.onJIGUANGLogin(content)
            } else {
                JiGuangLoginUtils.hideLoadingView()
                ToastUtil.show(content)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (VzanSPUtils.isLoggedIn()) {
            goHome()
        }
    }

    private fun goHome() {
        IntentUtils.startHomeActivityByAccountChanged(this)
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent<*>) {
        if (event.code == 655365) {
            event.content?.takeIf { it.isNotEmpty() }?.let { viewModel.wechatLogin(it) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BusRegistry.unregister(this)
    }
}
