package com.norvovia.ui.login

import com.norvovia.R
import com.norvovia.databinding.ActivityGuidanceBinding
import com.norvovia.utils.IntentUtils
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.utils.VzanSPUtils

/**
 * The guidance page a logged-out user lands on: the app's welcome and the way to log in. Once
 * the user is logged in (coming back from login), it goes on to the home page.
 */
class GuidanceActivity : BaseActivity<BaseViewModel, ActivityGuidanceBinding>() {

    override fun getViewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun createViewBinding(): ActivityGuidanceBinding = ActivityGuidanceBinding.inflate(layoutInflater)

    override fun initView() {
        binding.tvWelcome.text = getString(R.string.protocol_welcome_message, getString(R.string.app_name))
        binding.tvStart.setOnClickListener { IntentUtils.startLoginActivity(this, true) }
    }

    override fun initData() {
    }

    override fun onResume() {
        super.onResume()
        if (VzanSPUtils.isLoggedIn()) {
            IntentUtils.startHomeActivityByAccountChanged(this)
            finish()
        }
    }
}
