/*
 * Adjusts the picture selector's fragment container for the system bars through the library's view
 * lifecycle bridge. onViewCreated finds fragment_container in the hosting activity, keeps it in
 * mFragmentContainer and registers this object as its window-insets listener. onApplyWindowInsets
 * then pads that view, and onDestroy removes the listener again.
 */
package com.vellevik.lib_base.picture_selector_utils

import android.os.Bundle
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.luck.picture.lib.R
import com.luck.picture.lib.basic.IBridgeViewLifecycle
import com.vellevik.lib_base.utils.LogUtils

/**
 * Description: 扩展相册生命周期处理，监听可见时的状态栏，底部导航栏的状态进行一下处理，属于特殊处理
 */
class AttachViewLifecycle : IBridgeViewLifecycle, OnApplyWindowInsetsListener {
    companion object {
        val TAG: String = "AttachViewLifecycle===>"
    }

    //fragment_container View
    private var mFragmentContainer: View? = null


    override fun onViewCreated(fragment: Fragment?, rootView: View?, savedInstanceState: Bundle?) {
        // This is null when the fragment, its activity or the view is missing, and then no insets
        // listener is registered.
        mFragmentContainer = fragment?.activity?.findViewById(R.id.fragment_container)
        LogUtils.log(TAG, "mFragmentContainer = $mFragmentContainer")
        mFragmentContainer?.let { mFragmentContainer ->
            ViewCompat.setOnApplyWindowInsetsListener(mFragmentContainer, this)
        }
    }
    override fun onDestroy(fragment: Fragment?) {
        LogUtils.log(TAG, "")
        mFragmentContainer?.let { mFragmentContainer ->
            ViewCompat.setOnApplyWindowInsetsListener(mFragmentContainer, null)
        }
    }
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        LogUtils.log(TAG, "")
        val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Left, right and bottom padding follow the system bar insets while top stays 0, so
        // content can sit under the status bar; a 48px bottom navigation bar gives a bottom
        // padding of 48.
        v.setPadding(statusBarInsets.left, 0, statusBarInsets.right, statusBarInsets.bottom)
        return insets
    }
}
