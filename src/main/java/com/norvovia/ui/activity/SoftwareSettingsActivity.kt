/*
 * Hosts the software settings page. initView adds SoftwareSettingsFragment to frame_container
 * once, and initData has nothing to load.
 */
package com.norvovia.ui.activity

import com.norvovia.R
import com.norvovia.databinding.ActivitySoftwareSettingsBinding
import com.norvovia.ui.fragment.SoftwareSettingsFragment
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.base.BaseViewModel

/**
 * Hosts the software settings page in its frame_container.
 */
class SoftwareSettingsActivity : BaseActivity<BaseViewModel, ActivitySoftwareSettingsBinding>() {

    override fun getViewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun createViewBinding(): ActivitySoftwareSettingsBinding = ActivitySoftwareSettingsBinding.inflate(layoutInflater)

    override fun initView() {
        // After recreation the system restores the fragment from saved state, so it is added only
        // while the container is empty, which avoids a second copy.
        if (supportFragmentManager.findFragmentById(R.id.frame_container) == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.frame_container, SoftwareSettingsFragment())
                .commit()
        }
    }

    override fun initData() {
    }
}
