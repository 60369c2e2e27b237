package com.norvovia.ui.login

import androidx.lifecycle.lifecycleScope
import com.norvovia.databinding.FragmentWxBindPhoneBinding
import com.norvovia.viewmodel.LoginViewModel
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.utils.ToastUtil
import kotlinx.coroutines.launch

/**
 * Logs in with a phone number and the code sent to it (LoginViewModel.sendSMSCode and
 * onPhoneLoginV2), on the phone binding's layout; opened from the login page, it closes once the
 * user is logged in, and the login page goes on to the home page.
 */
class PhoneLoginActivity : BaseActivity<LoginViewModel, FragmentWxBindPhoneBinding>() {

    override fun getViewModelClass(): Class<LoginViewModel> = LoginViewModel::class.java

    override fun createViewBinding(): FragmentWxBindPhoneBinding = FragmentWxBindPhoneBinding.inflate(layoutInflater)

    override fun initView() {
        binding.tvBind.text = "登录"
        binding.ivBack.setOnClickListener { finish() }
        binding.tvGetCode.setOnClickListener {
            val phone = binding.etPhone.text.toString().trim()
            if (phone.matches(Regex("1[3-9][0-9]{9}"))) {
                viewModel.sendSMSCode(phone)
            } else {
                ToastUtil.showTip("请输入正确格式的手机号码")
            }
        }
        binding.tvBind.setOnClickListener {
            val phone = binding.etPhone.text.toString().trim()
            val code = binding.etCode.text.toString().trim()
            when {
                phone.isEmpty() -> ToastUtil.showTip("请输入手机号")
                code.isEmpty() -> ToastUtil.showTip("请输入验证码")
                else -> viewModel.onPhoneLoginV2(phone, code)
            }
        }
    }

    override fun initData() {
        lifecycleScope.launch {
            viewModel.loginEventFlow.collect { if (it != 0) finish() }
        }
    }
}
