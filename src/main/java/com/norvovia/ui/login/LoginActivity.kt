package com.norvovia.ui.login

import androidx.lifecycle.lifecycleScope
import com.norvovia.databinding.ActivityJiGuangLoginBinding
import com.norvovia.utils.IntentUtils
import com.norvovia.viewmodel.LoginViewModel
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.BusRegistry
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import ext.gone
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The login page. Logging in goes through WeChat authorisation once the agreements are accepted:
 * the code WeChat returns (event 655365) is exchanged by LoginViewModel.wechatLogin; a new user
 * first binds a phone (BindWxPhoneActivity). A logged-in user goes on to the home page.
 */
class LoginActivity : BaseActivity<LoginViewModel, ActivityJiGuangLoginBinding>() {

    override fun getViewModelClass(): Class<LoginViewModel> = LoginViewModel::class.java

    override fun createViewBinding(): ActivityJiGuangLoginBinding = ActivityJiGuangLoginBinding.inflate(layoutInflater)

    override fun initView() {
        BusRegistry.register(this)
        binding.phoneText.gone()
        binding.loginText.setOnClickListener {
            if (!binding.policyCheckBox.isChecked) {
                ToastUtil.show("请先阅读并勾选同意《用户协议》和《隐私政策》")
                return@setOnClickListener
            }
            viewModel.wxLogin()
        }
        if (intent.getBooleanExtra("key_hide_back_btn", false)) {
            binding.otherLoginText.gone()
        }
        binding.otherLoginText.setOnClickListener { finish() }
    }

    override fun initData() {
        lifecycleScope.launch {
            viewModel.loginInfoFlow.collect { IntentUtils.startBindWxPhoneActivity(this@LoginActivity, it, 0) }
        }
        lifecycleScope.launch {
            viewModel.loginEventFlow.collect { if (it != 0) goHome() }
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
