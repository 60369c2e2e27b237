/*
 * Hosts the agent-centre web page. The activity first writes the URL, page parameters and show-URL
 * flag from its intent into AgentViewModel. Only then does it add an AgentTbsFragment to the
 * container, and that fragment reads those values from the shared ViewModel. start() is the entry
 * point that packs the three extras.
 */
package com.norvovia.ui.web

import android.content.Context
import android.content.Intent
import com.norvovia.R
import com.norvovia.databinding.ActivityPrivacyPolicyBinding
import com.norvovia.ui.web.tbs.AgentTbsFragment
import com.norvovia.viewmodel.AgentViewModel
import com.vellevik.lib_base.base.BaseActivity

/**
 * 代理商中心页：在 X5 页面 [AgentTbsFragment] 中打开代理商中心地址。
 */
class AgentActivity : BaseActivity<AgentViewModel, ActivityPrivacyPolicyBinding>() {

    override fun getViewModelClass(): Class<AgentViewModel> = AgentViewModel::class.java

    override fun createViewBinding(): ActivityPrivacyPolicyBinding = ActivityPrivacyPolicyBinding.inflate(layoutInflater)

    override fun initView() {
        // 页面参数先写入 ViewModel，Fragment 创建后再读取
        viewModel.setPage(
            intent.getStringExtra(EXTRA_URL),
            intent.getStringExtra(EXTRA_PAGE_PARAMS),
            intent.getBooleanExtra(EXTRA_SHOW_URL, false)
        )
        // After a configuration change the FragmentManager restores the fragment it had, so adding
        // one unconditionally would stack a second page. The ViewModel values above are still
        // rewritten from the same intent each time.
        if (supportFragmentManager.findFragmentById(R.id.frame_container) == null) {
            supportFragmentManager.beginTransaction().add(R.id.frame_container, AgentTbsFragment()).commit()
        }
    }

    override fun initData() {
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_PAGE_PARAMS = "pageParams"
        /**
         * A missing extra reads back as false, so the URL stays hidden unless a caller asks for
         * it.
         */
        private const val EXTRA_SHOW_URL = "isShowUrl"

        /**
         * @param pageParams 代理商或用户的加密 id
         */
        fun start(context: Context, url: String, pageParams: String?, showUrl: Boolean) {
            context.startActivity(
                Intent(context, AgentActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_PAGE_PARAMS, pageParams)
                    .putExtra(EXTRA_SHOW_URL, showUrl)
            )
        }
    }
}
