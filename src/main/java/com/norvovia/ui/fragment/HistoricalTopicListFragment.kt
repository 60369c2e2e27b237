/*
 * Shows a two-column, paged grid of live topics, either popular or recently watched, chosen by a
 * serialized argument. Requests go out through getData to the view model, and results come back
 * later through the flows collected in initData. showTopics reads the shared pageNumber to decide
 * between replacing and appending, and sets the load-more state. The adapter's empty view shows
 * which state the list is in: loading before a request, the empty layout after a result, and the
 * error layout after a failure message.
 */
package com.norvovia.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import app.ui.loadmore.LoadMoreViewIds
import com.chad.library.adapter.base.BaseQuickAdapter
import com.vellevik.lib_base.base.BaseFragment
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.R
import com.norvovia.adapter.HistoricalTopicListAdapter
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.databinding.FragmentHomeListBinding
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.TeenModeManager
import com.norvovia.viewmodel.HomeViewModel
import com.norvovia.viewmodel.loadPopularTopics
import com.norvovia.viewmodel.loadRecentTopics
import java.io.Serializable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import refresh.Refreshable

class HistoricalTopicListFragment : BaseFragment<HomeViewModel, FragmentHomeListBinding>(),
    Refreshable {

    /**
     * Built lazily with the fragment's topics list on first use, so the load-more and click setup
     * in initView is what creates it.
     */
    private val adapter: HistoricalTopicListAdapter
            by lazy { HistoricalTopicListAdapter(R.layout.item_history_list_fragment, topics) }

    private lateinit var errorTextView: TextView
    /**
     * Nullable, unlike the other state views, so getData can run before initView has inflated it
     * and will simply skip showing the loading state.
     */
    private var loadingView: LinearLayout? = null
    private lateinit var emptyView: LinearLayout
    private lateinit var errorView: LinearLayout

    /**
     * 1 means the next result replaces the list, and any higher value appends to it. Refresh, the
     * empty and error taps, onUIRefresh and onResume on the recent page all reset it to 1.
     */
    private var pageNumber = 1
    private val pageSize = 10
    val topics = mutableListOf<HistoryTopicBean>() // 当前页面的直播列表

    /**
     * Null when the argument is missing or of another type. getData then loads recent topics, but
     * onResume does not reload.
     */
    private val pageType: LiveTopicPageType? by lazy { arguments?.getSerializable(TYPE_ARG) as? LiveTopicPageType }

    companion object {
        const val TYPE_ARG = "TYPE"
        /**
         * Stores the type in the arguments Bundle, which is where pageType reads it back.
         */
        fun createWithType(type: LiveTopicPageType): HistoricalTopicListFragment {
            return HistoricalTopicListFragment().apply {
                arguments = Bundle().also {
                    it.putSerializable(TYPE_ARG, type)
                }
            }
        }
    }

    override fun getViewModelClass(): Class<HomeViewModel> {
        return HomeViewModel::class.java
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentHomeListBinding {
        return FragmentHomeListBinding.inflate(inflater, container, false)
    }

    /**
     * Both topic flows feed showTopics whatever pageType is, so an emission from either one
     * updates this list.
     */
    override fun initData() {

        lifecycleScope.launch {
            viewModel.recentHistorySharedFlow.collect {
                showTopics(it)
            }
        }

        lifecycleScope.launch {
            viewModel.historyListSharedFlow.collect {
                showTopics(it)
            }
        }

        lifecycleScope.launch {
            viewModel.errorMessageFlow.collect {
                showError(it)
            }
        }

    }

    override fun initView() {
        binding.swipeRefresh.setColorSchemeResources(R.color.color_main)
        binding.swipeRefresh.setOnRefreshListener(::onRefresh)

        loadingView = LayoutInflater.from(requireActivity()).inflate(
            R.layout.loading_channal_view,
            binding.contentLayout,
            false
        ) as LinearLayout

        emptyView = LayoutInflater.from(requireActivity()).inflate(
            R.layout.empty_channal_view,
            binding.contentLayout,
            false
        ) as LinearLayout

        errorView = LayoutInflater.from(requireActivity()).inflate(
            R.layout.error_channal_view,
            binding.contentLayout,
            false
        ) as LinearLayout
        // showError writes into this view, which is lateinit, so an error arriving before initView
        // would throw.
        errorTextView = errorView.findViewById<TextView>(R.id.tv_content)

        val gridLayoutManager = GridLayoutManager(requireActivity(),2); //两列


        binding.recyclerView.layoutManager = gridLayoutManager

        adapter.setOnLoadMoreListener(::onLoadMore, binding.recyclerView)
        adapter.setLoadMoreView(LoadMoreViewIds())
        adapter.setOnItemClickListener(::onItemClick)
        binding.recyclerView.adapter = adapter

        emptyView.setOnClickListener(::onEmptyClick)
        errorView.setOnClickListener(::onErrorClick)

        getData()
    }

    private fun showError(message: String) {
        binding.swipeRefresh.isRefreshing = false
        errorTextView.text = message
        adapter.setEmptyView(errorView)
    }

    private fun onRefresh() {
        pageNumber = 1
        getData()

    }


    private fun onLoadMore() {
        ++pageNumber;
        getData()
    }

    private fun showTopics(list: List<HistoryTopicBean>?) {
        binding.swipeRefresh.isRefreshing = false
        adapter.setEmptyView(emptyView)

        val resList: List<HistoryTopicBean> = list ?: emptyList()
        if (pageNumber == 1) {
            adapter.setNewData(resList)
        } else {
            adapter.addData(resList)
        }

        // With pageSize 10, a page of 10 items calls loadMoreComplete and allows another page,
        // while a page of 7 or 0 items calls loadMoreEnd and stops paging.
        if (resList.isNotEmpty() && resList.size >= pageSize) {
            adapter.loadMoreComplete()
        } else {
            adapter.loadMoreEnd()
        }


    }

    /**
     * Teen mode is checked before the coroutine and again just before navigating, because it may
     * change while the optional switch step runs.
     */
    private fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        if (TeenModeManager.isTopicShow) {
            ToastUtil.show("当前处于青少年模式下，请勿查看敏感内容")
            return
        }
        val bean = this.adapter.getItem(position) ?: return
        val liveUrl = bean.liveUrl ?: return
        if (liveUrl.isBlank()) return

        val activity = activity ?: return
        // Launched in the activity's scope, so the work can still finish if this fragment's view
        // goes away. The lifecycle check below guards the activity instead.
        activity.lifecycleScope.launch {
            if (pageType == LiveTopicPageType.RECENTLY) {
                // On the recent page, a non-blank zbId is passed to doSwitch first. A null stream
                // URL abandons the navigation, while a blank or missing zbId skips this step.
                bean.zbId?.takeIf { it.isNotBlank() }?.let { topicZbId ->
                    val streamUrl = LiveRoomsSwitchUtils.doSwitch(topicZbId)
                    if (streamUrl == null) return@launch
                }
            }
            // Stops if the coroutine was cancelled or the activity is finishing, destroyed or no
            // longer resumed, so no activity is started from a screen that has left the
            // foreground.
            if (!isActive || activity.isFinishing || activity.isDestroyed ||
                !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) return@launch
            if (TeenModeManager.isTopicShow) return@launch
            IntentUtils.startH5TopicLiveActivity(activity, liveUrl)
        }
    }

    private fun onEmptyClick(view: View) {
        pageNumber = 1
        getData()
    }

    private fun onErrorClick(view: View) {
        pageNumber = 1
        getData()
    }


    override fun onUIRefresh(tag: Any) {
        super.onUIRefresh(tag)
        pageNumber = 1;
        getData()
    }

    /**
     * Shows the loading view, then asks for pageNumber. Any type other than POPULAR, null
     * included, loads recent topics.
     */
    fun getData() {

        loadingView?.let {
            adapter.setEmptyView(it)
        }

        if (pageType == LiveTopicPageType.POPULAR) {
            viewModel.loadPopularTopics(pageNumber, pageSize)
        } else {
            viewModel.loadRecentTopics(pageNumber, pageSize)
        }

    }

    override fun onResume() {
        super.onResume()
        // 「最近观看」列表每次回到页面时重新拉取
        if (pageType == LiveTopicPageType.RECENTLY) {
            pageNumber = 1
            getData()
        }
    }

    /**
     * The objects are Serializable so they can be stored in the Bundle, and pageType is compared
     * with them by ==.
     */
    sealed class LiveTopicPageType(val type: Int) : Serializable {
        object RECENTLY : LiveTopicPageType(1)
        object POPULAR : LiveTopicPageType(2)
    }

}
