package com.norvovia.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding

/**
 * A dialog whose content is a view binding. When the dialog is created, the subclass's binding
 * becomes its content, the window takes width x height (layout-param values), and initView then
 * initData run.
 */
abstract class BaseDialog<T : ViewBinding>(
    context: Context,
    themeResId: Int,
    private val width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    private val height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
) : Dialog(context, themeResId) {

    lateinit var mViewBinding: T

    abstract fun createViewBinding(inflater: LayoutInflater, parent: ViewGroup?): T

    open fun initView() {}

    open fun initData() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mViewBinding = createViewBinding(layoutInflater, null)
        setContentView(mViewBinding.root)
        window?.setLayout(width, height)
        initView()
        initData()
    }

    fun setCanceledOnTouchOutsideBase(cancel: Boolean) {
        setCanceledOnTouchOutside(cancel)
    }

    fun setCancelableBase(cancel: Boolean) {
        setCancelable(cancel)
    }

    /**
     * Shows the dialog unless its activity is finishing or gone.
     */
    fun showSafely() {
        val activity = context as? android.app.Activity
        if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
            show()
        }
    }

    /**
     * Dismisses only a dialog that is showing, so a second call does nothing.
     */
    open fun dismissSafely() {
        if (isShowing) {
            dismiss()
        }
    }
}
