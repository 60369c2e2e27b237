/*
 * The join button trims the code. An empty code shows a toast; any other code goes to joinJdt.
 * initData collects loginSuccessFlow. A true value opens the home page and finishes; a false value
 * is ignored, so the user stays on the page and can try again.
 */
package com.norvovia.ui.login

import androidx.lifecycle.lifecycleScope
import com.norvovia.databinding.ActivityBindInvitationCodeBinding
import com.norvovia.utils.IntentUtils
import com.norvovia.viewmodel.LoginViewModel
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.utils.ToastUtil
import kotlinx.coroutines.launch

/**
 * Joins the user to an inviter by invitation code (LoginViewModel.joinJdt); once joined the app
 * goes on to the home page.
 */
class BindInvitationCodeActivity : BaseActivity<LoginViewModel, ActivityBindInvitationCodeBinding>() {

    override fun getViewModelClass(): Class<LoginViewModel> = LoginViewModel::class.java

    override fun createViewBinding(): ActivityBindInvitationCodeBinding = ActivityBindInvitationCodeBinding.inflate(layoutInflater)

    override fun initView() {
        binding.ivBack.setOnClickListener { finish() }
        binding.tvJoin.setOnClickListener {
            // Trimming first means a code of spaces only counts as empty.
            val code = binding.etInviteCode.text.toString().trim()
            if (code.isEmpty()) {
                ToastUtil.show("请输入邀请码")
            } else {
                viewModel.joinJdt(code)
            }
        }
    }

    override fun initData() {
        // The collector runs in lifecycleScope, so it lives until the activity is destroyed and
        // sees every result of joinJdt.
        lifecycleScope.launch {
            viewModel.loginSuccessFlow.collect { joined ->
                if (joined) {
                    // The activity finishes after starting the home page, so back navigation does
                    // not return to it.
                    IntentUtils.startHomeActivityByAccountChanged(this@BindInvitationCodeActivity)
                    finish()
                }
            }
        }
    }
}
