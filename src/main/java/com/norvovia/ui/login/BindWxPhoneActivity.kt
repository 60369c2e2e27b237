package com.norvovia.ui.login

import com.norvovia.R
import com.norvovia.bean.LoginInfoEntity
import com.norvovia.databinding.ActivitySoftwareSettingsBinding
import com.norvovia.ui.fragment.BindWxPhoneFragment
import com.norvovia.viewmodel.LoginViewModel
import com.vellevik.lib_base.base.BaseActivity

/**
 * Hosts the phone binding of a new WeChat user (BindWxPhoneFragment); the login answer it binds
 * comes in the "loginInfoEntity" extra and is shared through this activity's LoginViewModel.
 */
class BindWxPhoneActivity : BaseActivity<LoginViewModel, ActivitySoftwareSettingsBinding>() {

    override fun getViewModelClass(): Class<LoginViewModel> = LoginViewModel::class.java

    override fun createViewBinding(): ActivitySoftwareSettingsBinding = ActivitySoftwareSettingsBinding.inflate(layoutInflater)

    @Suppress("DEPRECATION")
    override fun initView() {
        viewModel.loginInfo = intent.getSerializableExtra("loginInfoEntity") as? LoginInfoEntity
        if (supportFragmentManager.findFragmentById(R.id.frame_container) == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.frame_container, BindWxPhoneFragment())
                .commit()
        }
    }

    override fun initData() {
    }
}
