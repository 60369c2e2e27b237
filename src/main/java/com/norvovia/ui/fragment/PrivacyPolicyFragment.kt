/*
 * Fills in the hooks of BaseWebViewFragment. It gives the binding, uses ll as the web container,
 * and passes no refresh layout. initView shows or hides the url bar from the view model. initData
 * loads the topic url after the base setup. Each page that starts loading writes its url into
 * tvUrl.
 */
package com.norvovia.ui.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.ViewModelStoreOwner
import com.norvovia.databinding.FragmentPrivacyPolicyBinding
import com.norvovia.ui.web.BaseWebViewFragment
import com.norvovia.viewmodel.PrivacyPolicyViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import views.ViewUtils

/**
 * 协议页内容：在系统 WebView 中打开 [PrivacyPolicyViewModel] 给出的地址，按需显示地址栏。
 */
class PrivacyPolicyFragment : BaseWebViewFragment<PrivacyPolicyViewModel, FragmentPrivacyPolicyBinding>() {

    override fun getViewModelClass(): Class<PrivacyPolicyViewModel> = PrivacyPolicyViewModel::class.java

    /** 与宿主 Activity 共用，读取其写入的地址 */
    override fun getViewModelStoreOwner(): ViewModelStoreOwner = requireActivity()

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentPrivacyPolicyBinding.inflate(inflater, container, false)

    /**
     * The web view is placed inside the ll container.
     */
    override fun getWebContainer(): ViewGroup = binding.ll

    /**
     * Returning null means this page has no refresh layout.
     */
    override fun getRefreshLayout(): SmartRefreshLayout? = null

    override fun initView() {
        // The url bar's visibility is set once, before any page loads.
        ViewUtils.setVisible(binding.tvUrl, viewModel.getShowUrl())
    }

    override fun onLoadUrlStarted(url: String) {
        // This runs for every load that starts, so the bar follows redirects and links as well.
        binding.tvUrl.text = url
    }

    override fun initData() {
        // The base setup runs first, and the url is loaded only after it.
        super.initData()
        loadUrl(viewModel.getTopicUrl())
    }

    companion object {
        fun newInstance() = PrivacyPolicyFragment()
    }
}
