/*
 * Builds a dialog whose layout comes from a caller-supplied ViewBinding factory; callers chain
 * onInitView, onInitData and onDismiss to register hooks that the overridden lifecycle methods run
 * with the inflated binding. Hooks registered after initView or initData has already run are not
 * invoked for that pass.
 */
package com.norvovia.base

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.viewbinding.ViewBinding

import com.norvovia.R

class CommonDialog<T : ViewBinding>(
    context: Context,
    // 创建 ViewBinding 的工厂
    private val bindingFactory: (LayoutInflater, ViewGroup?) -> T,
    private val styleRes: Int = R.style.BaseDialogStyle
) : BaseDialog<T>(context, styleRes) {
    private var initViewCallback: ((T) -> Unit)? = null
    private var initDataCallback: ((T) -> Unit)? = null
    private var dismissCallback: (() -> Unit)? = null
    
    override fun createViewBinding(inflater: LayoutInflater, parent: ViewGroup?): T {
        return bindingFactory(inflater, parent)
    }

    override fun initView() {
        // 根布局消费点击事件
        mViewBinding.root.setOnClickListener {
            
        }
        // Runs after the root listener is set, so a caller's hook can replace it with its own root
        // listener.
        initViewCallback?.invoke(mViewBinding)
    }

    override fun initData() {
        initDataCallback?.invoke(mViewBinding)
    }
    
    override fun dismissSafely() {
        super.dismissSafely()
        // Runs after the base dismissal; each setter keeps only its latest callback, so calling
        // onDismiss twice replaces the first hook.
        dismissCallback?.invoke()
    }
    
    fun onInitView(callback: (T) -> Unit): CommonDialog<T> {
        initViewCallback = callback
        return this
    }
    
    fun onInitData(callback: (T) -> Unit): CommonDialog<T> {
        initDataCallback = callback
        return this
    }
    
    fun onDismiss(callback: () -> Unit): CommonDialog<T> {
        dismissCallback = callback
        return this
    }
}
