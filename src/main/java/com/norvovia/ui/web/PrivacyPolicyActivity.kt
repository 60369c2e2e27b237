/*
 * Shows a PrivacyPolicyFragment inside R.id.frame_container. start() puts the topic URL and a
 * show-URL flag into the intent. initView copies both into the view model before adding the
 * fragment. Key presses go first to the fragment's AgentWeb and fall back to default activity
 * handling.
 */
package com.norvovia.ui.web

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import com.vellevik.lib_base.base.BaseActivity
import com.norvovia.R
import com.norvovia.databinding.ActivityPrivacyPolicyBinding
import com.norvovia.ui.fragment.PrivacyPolicyFragment
import com.norvovia.viewmodel.PrivacyPolicyViewModel

class PrivacyPolicyActivity : BaseActivity<PrivacyPolicyViewModel, ActivityPrivacyPolicyBinding>() {

    /**
     * Reuses a fragment the fragment manager already holds in frame_container, such as one
     * restored after the activity is recreated, so a second copy is not created.
     */
    private val fragment:PrivacyPolicyFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.frame_container) as? PrivacyPolicyFragment
            ?: createFragment()
    }

    private fun createFragment() = PrivacyPolicyFragment.newInstance()

    override fun getViewModelClass(): Class<PrivacyPolicyViewModel>{
        return PrivacyPolicyViewModel::class.java
    }

    override fun createViewBinding(): ActivityPrivacyPolicyBinding {
        return ActivityPrivacyPolicyBinding.inflate(layoutInflater)
    }

    override fun initData() {

    }

    override fun initView() {
        getViewModel().setTopicUrl(intent.getStringExtra("topicUrl"))
        getViewModel().setShowUrl(intent.getBooleanExtra("isShowUrl",true))
        // The fragment must be added only once; a restored fragment is already added, so it is not
        // attached again.
        if (!fragment.isAdded) {
            supportFragmentManager.beginTransaction().apply {
                add(R.id.frame_container,fragment)
            }.commit()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returns true when AgentWeb consumes the key, so the activity does not handle it a second
        // time.
        if (fragment.agentWeb != null && fragment.agentWeb!!.handleKeyEvent(keyCode, event)){
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        /**
         * isShowUrl is nullable, so putExtra stores it as a boxed value; a null is stored as null,
         * and getBooleanExtra in initView then falls back to true.
         */
        fun start(activity: Context, topicUrl:String,isShowUrl:Boolean? = true){
            val intent = Intent(activity, PrivacyPolicyActivity::class.java)
            intent.putExtra("topicUrl",topicUrl)
            intent.putExtra("isShowUrl", isShowUrl)
            activity.startActivity(intent)
        }
    }
}
