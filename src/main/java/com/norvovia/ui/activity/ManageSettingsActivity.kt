package com.norvovia.ui.activity

import com.norvovia.databinding.ActivityManageSetingsBinding
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.base.BaseViewModel

/**
 * The management bar settings page (IntentUtils.startManageSettingsActivity). Nothing in the app
 * starts it, and nothing tells which page its frame_container holds, so it shows the container
 * alone.
 */
class ManageSettingsActivity : BaseActivity<BaseViewModel, ActivityManageSetingsBinding>() {

    override fun getViewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun createViewBinding(): ActivityManageSetingsBinding = ActivityManageSetingsBinding.inflate(layoutInflater)

    override fun initView() {
    }

    override fun initData() {
    }
}
