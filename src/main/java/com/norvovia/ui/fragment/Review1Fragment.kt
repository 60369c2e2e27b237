/*
 * A fragment whose view step creates a child fragment by reflection from a class name and adds it
 * to frame_container; its back handling asks that child's web view to go back. initData and
 * onRefresh do nothing, and create() only calls the no-argument constructor.
 */
package com.norvovia.ui.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.vellevik.lib_base.base.BaseFragment
import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.R
import com.norvovia.databinding.FragmentReview1Binding
import com.norvovia.viewmodel.ReviewFragmentViewModel


class Review1Fragment : BaseFragment<ReviewFragmentViewModel, FragmentReview1Binding>() {

    override fun initData() {

    }

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentReview1Binding {
        return FragmentReview1Binding.inflate(inflater, container, false)
    }

    override fun getViewModelClass(): Class<ReviewFragmentViewModel> {
        return ReviewFragmentViewModel::class.java
    }


    fun onRefresh() {
    }

    /**
     * True only when the child in frame_container is a ReviewFragment, getAgentWeb() is non-null
     * and back() returns true; any other child, no child or a null result gives false.
     */
    fun canGoBack(): Boolean {
        val fragment = childFragmentManager.findFragmentById(R.id.frame_container)
        return if (fragment is ReviewFragment) {
            fragment.getAgentWeb()?.back() ?: false
        } else false
    }


    /**
     * The class needs a no-argument constructor. Each reflective failure is rewrapped as
     * IllegalArgumentException or RuntimeException, which matches none of the specific outer
     * catches, so it reaches the last catch and is only logged. No Exception escapes initView, and
     * the container then stays empty.
     */
    override fun initView() {
        try {
            val activeFragmentClass = ""
            val fragmentClass = Class.forName(activeFragmentClass)
            val fragment = try {
                fragmentClass
                    .getConstructor()
                    .newInstance() as Fragment
            } catch (e: NoSuchMethodException) {
                throw IllegalArgumentException("Fragment class must have a no-argument constructor", e)
            } catch (e: Fragment.InstantiationException) {
                throw RuntimeException("Failed to instantiate fragment", e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException("Fragment constructor is not accessible", e)
            } catch (e: ClassCastException) {
                throw IllegalArgumentException("The provided class is not a subclass of Fragment", e)
            }

            // commit() attaches the child asynchronously after initView returns; canGoBack later
            // finds it by this container id.
            childFragmentManager.beginTransaction()
                .add(R.id.frame_container, fragment)
                .commit()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            LogUtils.i("FragmentError", "Fragment class not found: ${e.message}")
        } catch (e: Fragment.InstantiationException) {
            e.printStackTrace()
            LogUtils.i("FragmentError", "Failed to instantiate fragment: ${e.message}")
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            LogUtils.i("FragmentError", "Illegal access to fragment constructor: ${e.message}")
        } catch (e: Exception) {
            LogUtils.i("FragmentError", "Exception access to fragment constructor: ${e.message}")
        }
    }



    companion object {
        fun create(): Review1Fragment {
            return Review1Fragment()
        }
    }
}
