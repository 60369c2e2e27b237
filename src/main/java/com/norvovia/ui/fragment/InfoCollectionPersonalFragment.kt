/*
 * Shows the personal information collection screen. The back button closes the hosting activity,
 * the description names the app, and the stored phone number is displayed. It uses the plain
 * BaseViewModel and loads no data.
 */
package com.norvovia.ui.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import com.vellevik.lib_base.base.BaseFragment
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.databinding.FragmentPersonalInfoCollectionBinding
import ext.throttleClick

class InfoCollectionPersonalFragment : BaseFragment<BaseViewModel, FragmentPersonalInfoCollectionBinding>() {

    override fun initData() {
    }

    override fun initView() {

        getBinding().ivBack.throttleClick {
            // activity is null once the fragment is detached, so a late click does nothing.
            activity?.finish()
        }

        // The %s placeholder takes the app_name string resource, so the text follows the app's
        // label.
        getBinding().tvDesc.text = String.format(
            "你可以查询《%s》对你个人信息收集的情况",
            getString(R.string.app_name)
        )

        getBinding().tvPhone.text = VzanSPUtils.getPhone()

    }

    override fun getViewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentPersonalInfoCollectionBinding {
        return FragmentPersonalInfoCollectionBinding.inflate(inflater, container, false)
    }

}
