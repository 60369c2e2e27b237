package com.norvovia.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBinding

/**
 * A DialogFragment whose view is a view binding: once the view is created initView, then
 * initData run; setWindowLayout sizes the window each time the dialog starts.
 */
abstract class BaseFragmentDialog<VB : ViewBinding> : DialogFragment() {

    private var _binding: VB? = null

    /**
     * The view's binding, from onCreateView to onDestroyView.
     */
    val binding: VB
        get() = _binding ?: throw IllegalStateException("binding is read outside the view's lifetime")

    abstract fun createBinding(inflater: LayoutInflater, container: ViewGroup?): VB

    open fun initView() {}

    open fun initData() {}

    open fun setWindowLayout() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return createBinding(inflater, container).also { _binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }

    override fun onStart() {
        super.onStart()
        setWindowLayout()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
