/*
 * Hosts two child screens in one container, an aggregation page and a recommended feed, and
 * switches between them whenever the view model's lazyFlow changes (true means aggregation). Each
 * switch runs a coroutine that creates the child once, adds it on first use, hides the other child
 * and shows the chosen one. After the aggregation child is committed, a polling coroutine finds
 * its scroller and buttons and records its root as feedView. updateFeedVisibility checks whether
 * that feed is really on screen and, once it is and needs refreshing, waits for a width container
 * to be laid out, bumps requestSeq and asks PangolinAdvertisementUtils to show. Pause, hide and
 * view destruction call resetFeedVisibility, so request ids taken earlier stop matching in
 * isVisibleForRequest.
 */
package vzan.live.chuan_shan_jia.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.vellevik.lib_base.base.AppContextHolder
import com.vellevik.lib_base.base.BaseFragment
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.ClickThrottle
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import events.EventDispatcher
import ext.visibleOrGone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import scroller.DJXScrollerListener
import vzan.live.chuan_shan_jia.R
import vzan.live.chuan_shan_jia.activity.HomeShortVideoActivity
import vzan.live.chuan_shan_jia.activity.ShortPlayCollectionListActivity
import vzan.live.chuan_shan_jia.activity.ShortPlayUnlockListActivity
import vzan.live.chuan_shan_jia.databinding.FragmentHomeShortVideoBinding
import vzan.live.chuan_shan_jia.utils.PangolinAdvertisementUtils
import vzan.live.chuan_shan_jia.utils.PangolinContentRuntime
import vzan.live.chuan_shan_jia.utils.PangolinCustomViewUtils
import vzan.live.chuan_shan_jia.utils.PangolinSdkUIUtils
import vzan.live.chuan_shan_jia.viewmodel.HomeShortVideoViewModel
import vzan.live.chuan_shan_jia.widgets.ShortVideoDJXRefreshLayout
import vzan.live.chuan_shan_jia.widgets.ShortVideoDJXScrollerLayout

/**
 * Acts as click listener for three buttons inside the aggregation child and as scroll listener for
 * that child's scroller, which drives the back-to-top button.
 */
class HomeShortVideoFragment : BaseFragment<HomeShortVideoViewModel, FragmentHomeShortVideoBinding>(), View.OnClickListener,
    DJXScrollerListener {

    /**
     * Looked up in the aggregation child by bindAggregationView, and cleared again in
     * onDestroyView.
     */
    private var scrollerLayout: ShortVideoDJXScrollerLayout? = null
    /**
     * Root view of the bound aggregation child; its isShown is one of the feed visibility
     * conditions.
     */
    private var feedView: View? = null
    private var bindJob: Job? = null
    /**
     * True while every visibility condition held at the last updateFeedVisibility; a false-to-true
     * change forces a refresh.
     */
    private var feedShown = false
    private var visibilityJob: Job? = null
    /**
     * Increases when a refresh is requested and when a shown feed is reset; e.g. an id of 3 taken
     * at request time, followed by a pause that bumps the counter to 4, no longer passes
     * isVisibleForRequest.
     */
    private var requestSeq = 0L

    companion object {
        const val UNLOCK_REWARD_URL_FORMAT = "%s/live/m/mine/unlockReward?zbid=%s&v=%s"

        fun newInstance() = HomeShortVideoFragment()
    }

    /**
     * Each tab switch cancels the other switch's job, so only the latest switch commits a
     * transaction.
     */
    private var aggregationJob: Job? = null
    private var recommendedJob: Job? = null
    /**
     * Cached children are reused. They are assigned after their transaction is built, so the null
     * check there decides between add and show only.
     */
    private var aggregationFragment: Fragment? = null
    private var recommendedFragment: Fragment? = null
    /**
     * Starts true so the first visible state requests content.
     */
    private var needsRefresh: Boolean = true

    override fun initData() {
        // 监听 SDK 就绪状态，确保 SDK 初始化完成后再加载
        viewLifecycleOwner.lifecycleScope.launch {
            // 等待 SDK 初始化完成
            if (PangolinContentRuntime.provider != null) {
                // The wait happens only when a provider exists. On failure a toast is shown and
                // the tab collector below never starts.
                val sdkReady = PangolinContentRuntime.awaitSdkReady()
                if (!sdkReady) {
                    ToastUtil.show("短剧初始化失败，请稍后重试")
                    return@launch
                }
            }
            // 监听标签切换
            viewModel.lazyFlow.collect {
                // Each value emitted by lazyFlow rebuilds the shown child and the tab styling.
                updateTabState(it)
            }
        }

        val flow = AppContextHolder.mainLiveRoomInfo
        // Seeded with the current value, so only a later, different, non-null room info triggers a
        // collection refresh.
        var previous = flow.value
        viewLifecycleOwner.lifecycleScope.launch {
            flow.collect {
                if (it != null && it != previous) {
                    previous = it
                    reportCollectionDrama()
                }
            }
        }
    }

    private fun reportCollectionDrama() {
        // Reads the drama id tag from itemCollection in the recommended child. It must be a
        // numeric string: "123" becomes 123L, while an empty, missing or non-numeric tag does
        // nothing.
        recommendedFragment?.view?.findViewById<View>(R.id.itemCollection)?.let {
            val dramaId = it.getTag(R.id.drama_id) as? String
            if (!dramaId.isNullOrEmpty()) {
                dramaId.toLongOrNull()?.let { longId ->
                    PangolinCustomViewUtils.refreshCollectionState(longId)
                }
            }
        }
    }

    override fun initView() {
        // 返回按钮
        binding.ivBack.setOnClickListener { if (!ClickThrottle.isThrottled(200)) { activity?.finish() } }
        // 标签切换：只在 Activity 中显示返回按钮
        binding.ivBack.visibleOrGone(activity is HomeShortVideoActivity)
        // Setting lazyFlow reaches updateTabState through the collector started in initData.
        binding.layoutAggregation.setOnClickListener { if (!ClickThrottle.isThrottled(200)) { viewModel.lazyFlow.value = true } }
        binding.layoutRecommended.setOnClickListener { if (!ClickThrottle.isThrottled(200)) { viewModel.lazyFlow.value = false } }
        // 回到顶部点击
        binding.ivBackTop.setOnClickListener {
            if (!ClickThrottle.isThrottled(200)) {
                this@HomeShortVideoFragment.scrollerLayout?.stopScroll()
                this@HomeShortVideoFragment.scrollerLayout?.scrollY = 0
            }
        }
    }

    override fun getViewModelClass(): Class<HomeShortVideoViewModel> {
        return HomeShortVideoViewModel::class.java
    }

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentHomeShortVideoBinding {
        return FragmentHomeShortVideoBinding.inflate(inflater, container, false)
    }

    /**
     * 更新标签状态
     */
    private fun updateTabState(isAggregation: Boolean) {
        if (isAggregation) {
            showAggregationUI()
        } else {
            showRecommendedUI()
        }

        // Runs before the switch coroutine commits. Switching to recommended resets the feed
        // because lazyFlow is false. Switching to aggregation is checked again from
        // bindAggregationView.
        updateFeedVisibility()

        // 更新标签样式
        binding.layoutTitle.setBackgroundResource(
            if (isAggregation) R.drawable.shape_home_short_video_title_1bg
            else R.drawable.shape_home_short_video_title_2bg
        )
        binding.ivAggregation.setImageResource(
            if (isAggregation) R.mipmap.icon_short_play_aggregation_highlight
            else R.mipmap.icon_short_play_aggregation_normal
        )
        binding.ivRecommended.setImageResource(
            if (isAggregation) R.mipmap.icon_short_play_recommended_normal
            else R.mipmap.icon_short_play_recommended_highlight
        )
        // 只在聚合页面且滚动超过100时显示回到顶部按钮
        binding.ivBackTop.visibleOrGone(isAggregation && (this@HomeShortVideoFragment.scrollerLayout?.scrollY ?: 0) > 100)
    }

    /**
     * Same checks as updateFeedVisibility, plus requiring that requestId is still the current
     * counter and that rootView is still this fragment's view; callers get the id from
     * getRequestSeq.
     */
    fun isVisibleForRequest(requestId: Long, rootView: View): Boolean {
        return requestId == requestSeq && feedShown &&
            view == rootView && isResumed && !isHidden && rootView.isShown &&
            feedView?.isShown == true && aggregationFragment?.isHidden == false &&
            viewModel.lazyFlow.value
    }

    private fun resetFeedVisibility() {
        // Bumped only when the feed was shown, so repeated resets while hidden leave the counter
        // alone.
        if (feedShown) requestSeq++
        feedShown = false
        // Makes the next visible state issue a new request.
        needsRefresh = true
        visibilityJob?.cancel()
        visibilityJob = null
    }

    /**
     * 显示聚合页 UI
     */
    private fun showAggregationUI() {
        recommendedJob?.cancel()
        aggregationJob?.cancel()
        aggregationJob = viewLifecycleOwner.lifecycleScope.launch {
            // With no cached child, a null first creation leads to one retry after 1000 ms; if
            // that is null too, nothing is shown.
            val fragment = aggregationFragment ?: createAggregationFragment() ?: run { delay(1000); createAggregationFragment() }

            fragment?.let {
                childFragmentManager.beginTransaction().apply {
                    // 只添加一次，不重建 Fragment
                    if (aggregationFragment == null) add(R.id.fragment_container, it)
                    // 先隐藏推荐页，再显示聚合页
                    recommendedFragment?.let { hide(it) }
                    show(it)
                    // Binding runs after the transaction commits; bindAggregationView still polls
                    // because the child's view may not exist yet.
                    runOnCommit { bindAggregationView(it) }
                    commit()
                }
                aggregationFragment = it
            }
        }
    }

    /**
     * 显示推荐页 UI
     */
    private fun showRecommendedUI() {
        aggregationJob?.cancel()
        // The binding loop belongs to the aggregation page, so it is stopped when leaving it.
        bindJob?.cancel()
        recommendedJob?.cancel()
        recommendedJob = viewLifecycleOwner.lifecycleScope.launch {
            val fragment = recommendedFragment ?: createRecommendedFragment() ?: run {
                delay(1000)
                if (PangolinContentRuntime.provider != null) {
                    createRecommendedFragment()
                } else {
                    createAggregationFragment()
                }
            }

            fragment?.let {
                childFragmentManager.beginTransaction().apply {
                    // 只添加一次，不重建 Fragment
                    if (recommendedFragment == null) add(R.id.fragment_container, it)
                    // 先隐藏聚合页，再显示推荐页
                    aggregationFragment?.let { hide(it) }
                    show(it)
                    commit()
                }
                recommendedFragment = it
            }
        }
    }

    /** 绑定聚合页视图和监听器 */
    private fun bindAggregationView(fragment: Fragment) {
        // Only one binding loop runs at a time.
        bindJob?.cancel()
        bindJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                // 等待视图加载
                if (fragment.view == null) {
                    delay(500)
                }

                // Up to 10 lookups with 500 ms waits while the view is null, at most 500 + 9 × 500
                // = 5000 ms before giving up.
                repeat(10) { attempt ->
                    fragment.view?.let { rootView ->
                        // 查找视图
                        val ivUnlockRewards = rootView.findViewById<View>(R.id.ivUnlockRewards)
                        val ivMyCollection = rootView.findViewById<View>(R.id.ivMyCollection)
                        val ivMyUnlock = rootView.findViewById<View>(R.id.ivMyUnlock)

                        // The listener is removed from the old scroller before replacing it, so
                        // the old scroller no longer calls back into this fragment.
                        this@HomeShortVideoFragment.scrollerLayout?.setOnDJXScrollerListener(null)
                        this@HomeShortVideoFragment.scrollerLayout = rootView.findViewById(R.id.djx_scroll_layout)
                        this@HomeShortVideoFragment.scrollerLayout?.setOnDJXScrollerListener(this@HomeShortVideoFragment)

                        // 绑定点击监听
                        ivUnlockRewards?.setOnClickListener(this@HomeShortVideoFragment)
                        ivMyCollection?.setOnClickListener(this@HomeShortVideoFragment)
                        ivMyUnlock?.setOnClickListener(this@HomeShortVideoFragment)

                        // 监听内容刷新：标记需要刷新并重新判断可见性
                        val drawRefreshView =
                            rootView.findViewById<ShortVideoDJXRefreshLayout>(R.id.djx_draw_refresh)
                        // A content refresh inside the child marks the feed stale and re-runs the
                        // visibility check, which can issue a new request.
                        drawRefreshView?.setOnContentRefresh {
                            needsRefresh = true
                            updateFeedVisibility()
                        }
                        // Set before the check because updateFeedVisibility requires feedView to
                        // be shown.
                        feedView = rootView
                        updateFeedVisibility()
                        return@launch
                    }
                    // The loop stops after the tenth attempt or on cancellation.
                    if (attempt >= 9 || !isActive) return@launch
                    if (fragment.view == null) {
                        delay(500)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so cancel() still ends the coroutine; any other error
                // is only printed.
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** 创建聚合 Fragment */
    private fun createAggregationFragment(): Fragment? {
        // May return null; both callers handle that with a delayed retry.
        return PangolinSdkUIUtils.createDramaHomeFragment(activity)
    }

    /** 创建推荐 Fragment */
    private fun createRecommendedFragment(): Fragment? {
        return PangolinSdkUIUtils.createDrawFragment(activity)
    }

    override fun onClick(v: View?) {
        // Shares the 200 ms throttle with the other buttons.
        if (ClickThrottle.isThrottled(200)) return
        when (v?.id) {
            R.id.ivUnlockRewards -> {
                // 一键解锁：发送解锁奖励事件
                EventDispatcher.getDefault().post(MessageEvent(655369, ""))
            }

            R.id.ivMyCollection -> {
                activity?.let {
                    // Activities are not started while the host is finishing.
                    if(!it.isFinishing){
                        // 我的收藏
                        it.startActivity(ShortPlayCollectionListActivity.newIntent(it))
                    }
                }
            }

            R.id.ivMyUnlock -> {
                activity?.let {
                    if(!it.isFinishing){
                        // 我的解锁
                        it.startActivity(ShortPlayUnlockListActivity.newIntent(it))
                    }
                }
            }
        }
    }

    override fun onScrollChanged(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // The button appears only on the aggregation tab and past 100 px of scroll.
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY)
        // 滚动超过100时显示回到顶部按钮
        binding.ivBackTop.visibleOrGone(scrollY > 100 && viewModel.lazyFlow.value)
    }


    /**
     * Lets callers capture the current id and later check it with isVisibleForRequest.
     */
    fun getRequestSeq() = requestSeq

    override fun onDestroyView() {
        // Runs before super so the counter is invalidated, and the refresh callback on the old
        // feed is detached before the view goes away.
        resetFeedVisibility()
        bindJob?.cancel()
        feedView?.findViewById<ShortVideoDJXRefreshLayout>(R.id.djx_draw_refresh)
            ?.setOnContentRefresh(null)
        feedView = null
        super.onDestroyView()
        // 清理滚动监听器，防止内存泄漏
        this.scrollerLayout?.setOnDJXScrollerListener(null)
        this.scrollerLayout = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // On show, the check is posted so it runs after the visibility change has reached the view
        // tree.
        if (hidden) resetFeedVisibility() else view?.post { updateFeedVisibility() }
    }

    override fun onPause() {
        // Invalidates the current feed before the fragment stops being resumed.
        resetFeedVisibility()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Posted so isShown reflects the resumed view.
        view?.post { updateFeedVisibility() }
    }

    /**
     * 更新信息流可见状态：
     * 不可见时重置状态；可见且需要刷新时，等待广告宽度容器完成布局（最多 20 次，每次 100ms）后再请求刷新信息流。
     */
    private fun updateFeedVisibility() {
        // Any failed condition (not resumed, hidden, off screen, not on the aggregation tab, or
        // child hidden or missing) resets and invalidates the feed.
        if (!isResumed || isHidden || view?.isShown != true || !viewModel.lazyFlow.value || feedView?.isShown != true || aggregationFragment?.isHidden != false) {
            resetFeedVisibility()
            return
        }

        // A transition from hidden to shown always counts as stale.
        if (!feedShown) { needsRefresh = true }
        feedShown = true

        // An already-refreshed feed that stays visible is not requested again.
        if (needsRefresh) {
            visibilityJob?.cancel()
            val rootView = view ?: return
            visibilityJob = viewLifecycleOwner.lifecycleScope.launch {
                repeat(20) { attempt ->
                    if (!feedShown || view !== rootView) return@launch
                    // The width is 0 until layout finishes, and a missing view counts as 0; after
                    // 20 × 100 ms = 2000 ms it gives up with needsRefresh still true.
                    val visibleWidth = rootView.findViewById<View>(R.id.viewAdvertisementGroupWidth)?.width ?: 0

                    if (visibleWidth > 0) {
                        needsRefresh = false
                        // Incremented before showAdvertisement, so getRequestSeq returns this
                        // request's id while the request runs.
                        requestSeq++
                        LogUtils.info("ShortPlayFeed", "刷新信息流，请求序号=${getRequestSeq()}")
                        PangolinAdvertisementUtils.showAdvertisement(this@HomeShortVideoFragment)
                        return@launch
                    }
                    delay(100)
                }
            }
        }
    }
}
