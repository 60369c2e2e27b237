/*
 * Hosts one of five home-style child fragments in frame_container and refreshes whichever child is
 * currently shown. A refresh happens when the live room info changes or when a bus event with a
 * matching code arrives. initView registers on the event bus, picks a style from the literal "0"
 * and adds the matching lazily created child once. initData collects the room-info flow for the
 * view's lifetime. Both refresh paths look up the child by container id and call onRefresh only if
 * it implements Refreshable.
 */
package com.norvovia.ui.fragment

import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import com.vellevik.lib_base.base.BaseFragment
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.BusRegistry
import com.norvovia.R
import com.norvovia.databinding.FragmentLiveHomeBinding
import com.norvovia.utils.HomeStyle
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.viewmodel.HomeViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import refresh.Refreshable

class LiveHomeFragment : BaseFragment<HomeViewModel, FragmentLiveHomeBinding>(), Refreshable {


    companion object {

        fun newInstance(): LiveHomeFragment = LiveHomeFragment()

    }

    /**
     * Each style fragment is created on first access, so only the style chosen in initView is
     * instantiated, and that instance is reused later.
     */
    private val style1Fragment: LiveHomeStyles1Fragment by lazy {
        createStyle1Fragment()
    }

    private val style2Fragment: LiveHomeStyles2Fragment by lazy {
        createStyle2Fragment()
    }

    private val style3Fragment: LiveHomeStyles3Fragment by lazy {
        createStyle3Fragment()
    }

    private val style4Fragment: LiveHomeStyles4Fragment by lazy {
        createStyle4Fragment()
    }

    private val style5Fragment: LiveHomeStyles5Fragment by lazy {
        createStyle5Fragment()
    }

    private fun createStyle1Fragment(): LiveHomeStyles1Fragment {
        return LiveHomeStyles1Fragment.newInstance()
    }

    private fun createStyle2Fragment(): LiveHomeStyles2Fragment {
        return LiveHomeStyles2Fragment.newInstance()
    }

    private fun createStyle3Fragment(): LiveHomeStyles3Fragment {
        return LiveHomeStyles3Fragment.newInstance()
    }

    private fun createStyle4Fragment(): LiveHomeStyles4Fragment {
        return LiveHomeStyles4Fragment.newInstance()
    }

    private fun createStyle5Fragment(): LiveHomeStyles5Fragment {
        return LiveHomeStyles5Fragment.newInstance()
    }

    override fun initData() {

        // Seeded with the flow's current value so that an emission equal to it is ignored, and
        // only a different room info triggers a refresh.
        var lastRoomInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value

        // Collecting in the view lifecycle's scope stops collection when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {

            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect {

                // Null emissions are skipped without updating lastRoomInfo. For example, with A,
                // then null, then A again, no refresh happens.
                it?.apply {

                    if (lastRoomInfo != it) {

                        lastRoomInfo = it

                        val fragment: Fragment? = childFragmentManager.findFragmentById(R.id.frame_container)

                        if (fragment is Refreshable) {

                            fragment.onRefresh("")

                        }

                    }

                }

            }

        }

    }

    override fun initView() {

        // Paired with the unregister in onDestroyView, so each view creation registers once.
        BusRegistry.register(this)

        val ft = childFragmentManager.beginTransaction()

        // Because the argument is the literal "0", the same style is chosen every time. Any style
        // other than 2 to 5 falls through to style 1.
        val style = HomeStyle.fromValue("0")
        val fragment = when (style) {
            HomeStyle.STYLE_2 -> getStyle2Fragment()
            HomeStyle.STYLE_3 -> getStyle3Fragment()
            HomeStyle.STYLE_4 -> getStyle4Fragment()
            HomeStyle.STYLE_5 -> getStyle5Fragment()
            else -> getStyle1Fragment()
        }


        // 避免重复添加 Fragment
        if (!fragment.isAdded) {
            // The isAdded check keeps the reused lazy instance from being added twice when the
            // view is created again.
            try {
                ft.add(R.id.frame_container, fragment)
                // Allowing state loss lets the add go through after state is saved. If the commit
                // still throws, the container stays empty.
                ft.commitAllowingStateLoss()
            } catch (e: IllegalStateException) {
                // 忽略提交失败
            }
        }

        setKeepEverything(true)

    }

    override fun getViewModelClass(): Class<HomeViewModel> {
        return HomeViewModel::class.java
    }

    /**
     * Scoping to the activity makes HomeViewModel shared with other components of that activity
     * that request it the same way.
     */
    override fun getViewModelStoreOwner(): ViewModelStoreOwner {
        return requireActivity()
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentLiveHomeBinding {
        return FragmentLiveHomeBinding.inflate(inflater, container, false)
    }

    /**
     * JvmName prevents a JVM signature clash with the getter generated for the delegated
     * style1Fragment property, which also compiles to getStyle1Fragment.
     */
    @JvmName("styleFragment1")
    private fun getStyle1Fragment(): LiveHomeStyles1Fragment {
        return style1Fragment
    }

    @JvmName("styleFragment2")
    private fun getStyle2Fragment(): LiveHomeStyles2Fragment {
        return style2Fragment
    }

    @JvmName("styleFragment3")
    private fun getStyle3Fragment(): LiveHomeStyles3Fragment {
        return style3Fragment
    }

    @JvmName("styleFragment4")
    private fun getStyle4Fragment(): LiveHomeStyles4Fragment {
        return style4Fragment
    }

    @JvmName("styleFragment5")
    private fun getStyle5Fragment(): LiveHomeStyles5Fragment {
        return style5Fragment
    }


    private fun applyWindowInsets() {

        // On API 30 and above nothing is padded. Below that, left and right padding come from the
        // system-bar insets and top and bottom are 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return

        val insets =
            ViewCompat.getRootWindowInsets(getBinding().root)
                ?.getInsets(WindowInsetsCompat.Type.systemBars())

        // Insets are null when the root is not attached, which gives 0 padding.
        getBinding().root.setPadding(
            insets?.left ?: 0,
            0,
            insets?.right ?: 0,
            0
        )

    }

    override fun onUIRefresh(res: Any) {

        // The interface must be named because BaseFragment is also a supertype.
        super<Refreshable>.onUIRefresh(res)

    }

    override fun onDestroyView() {

        BusRegistry.unregister(this)

        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent<*>) {

        when (event.code) {

            // Only this event code is handled; other codes are ignored.
            655368 -> {

                // The fragment's own lifecycleScope cancels this delayed coroutine when the
                // fragment is destroyed.
                lifecycleScope.launch {

                    // The lookup runs after the 300 ms wait, so whichever child is in the
                    // container at that moment is refreshed.
                    delay(300)

                    // 获取当前显示在容器里的 Fragment
                    val fragment =
                        childFragmentManager.findFragmentById(R.id.frame_container)

                    if (fragment is Refreshable) {

                        fragment.onRefresh("")

                    }

                }


            }

        }

    }

    override fun onResume() {

        super.onResume()

        // Runs on every resume, so the padding matches the insets in effect at that time.
        applyWindowInsets()

    }

}
