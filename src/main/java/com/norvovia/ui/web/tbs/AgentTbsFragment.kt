/*
 * Hosts a Tencent TBS WebView page whose URL, page parameters and URL-label visibility come from
 * an activity-scoped AgentViewModel. initView wires the toolbar buttons and a back-press callback,
 * and initData starts the load. The base class reports progress, title and URL changes, which
 * update the progress bar, the title, the back button and a URL label. The back callback is
 * re-registered on each resume and removed on pause.
 */
package com.norvovia.ui.web.tbs

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.ViewModelStoreOwner
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.databinding.FragmentTbsAgentBinding
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.viewmodel.AgentViewModel
import views.ViewUtils

class AgentTbsFragment : BaseTbsWebViewFragment<AgentViewModel, FragmentTbsAgentBinding>() {

    private var backCallback: OnBackPressedCallback? = null

    override fun getViewModelClass() = AgentViewModel::class.java
    /**
     * Scoping to the activity means this fragment shares one AgentViewModel instance with the rest
     * of the activity.
     */
    override fun getViewModelStoreOwner(): ViewModelStoreOwner = requireActivity()

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ) = FragmentTbsAgentBinding.inflate(inflater, container, false)

    fun initBackCallback() {
        LogUtils.debug("========isX5Enable==${WebView.getTbsCoreVersion(requireActivity())}")
        // Back walks the WebView history first; once there is none, the callback disables itself
        // so later back presses skip it, then finishes the activity.
        backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView?.canGoBack() == true) {
                    webView?.goBack()
                } else {
                    isEnabled = false
                    requireActivity().finish()
                }
            }
        }.also {
            // With the fragment as lifecycle owner, the dispatcher also drops this callback on its
            // own when the fragment is destroyed.
            requireActivity().onBackPressedDispatcher.addCallback(this, it)
        }
    }

    override fun initView() {
        initBackCallback()
        with(binding) {
            webViewModel.matchUrl = viewModel.getPageParams()
            tvLoadFailed.setOnClickListener {
                toRefresh()
            }
            // Mirrors the back callback, but never disables it.
            ivBack.setOnClickListener {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    requireActivity().finish()
                }
            }
            ivClose.setOnClickListener {
                requireActivity().finish()
            }
            ivRefresh.setOnClickListener {
                webView.reload()
            }
            // getShowUrl can be null, and null is treated like false, which hides the label.
            tvUrl.visibility = if (viewModel.getShowUrl() == true) View.VISIBLE else View.GONE
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        super.initData()
        loadUrl(viewModel.getUrl())
    }

    override fun onUrlChanged(url: String) {
        binding.tvUrl.text = "T: $url"
        showIfDebug(binding.tvUrl)
    }

    override fun onLoadProgress(progress: Int) {
        binding.pbWebViewProgress.progress = progress
        // Only exactly 100 hides the bar; for example, 99 keeps it visible.
        if (progress == 100) {
            binding.pbWebViewProgress.visibility = View.GONE
        } else {
            binding.pbWebViewProgress.visibility = View.VISIBLE
        }
    }

    override fun onTitleChanged(title: String) {
        binding.tvTitle.text = title
        // The back button's visibility is re-evaluated each time a new title arrives.
        ViewUtils.setVisible(binding.ivBack, binding.webView.canGoBack())
    }

    override fun userAgentSuffix() = buildString {
        // The result is empty when the switch is off, and " isHomeDecorate " with both spaces when
        // it is on.
        if (LiveRoomsSwitchUtils.isOpenDecoration()) {
            append(" isHomeDecorate ")
        }
    }

    override fun createWebView(): WebView = binding.webView

    override fun refreshLayout(): SmartRefreshLayout {
        return binding.refreshLayout
    }

    override fun onResume() {
        super.onResume()
        // Removing before re-adding prevents a double registration and puts this callback on top
        // of the dispatcher stack. An earlier isEnabled = false is kept, though.
        backCallback?.let {
            it.remove()
            requireActivity().onBackPressedDispatcher.addCallback(this, it)
        }
    }

    override fun onPause() {
        super.onPause()
        // Removed here and added again in onResume.
        backCallback?.remove()
    }
}
