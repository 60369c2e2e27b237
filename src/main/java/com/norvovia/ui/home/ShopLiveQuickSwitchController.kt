/*
 * Drives a collapsible strip of recent live rooms placed below a top bar, letting the user jump to
 * another room or open the full list. bind() must run once the fragment's view exists: it wires
 * the clicks, attaches the adapter and starts two collectors. One feeds room lists from the
 * activity-scoped view model into renderRooms; the other marks the current room in the adapter.
 * The expand or collapse state lives in expanded and is shared by renderRooms, the toggle click
 * and updateToggleState. A tapped item goes through switchToLiveRoom, which runs the switch in the
 * view lifecycle scope.
 */
package com.norvovia.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.vellevik.lib_base.bean.LiveItemBean
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.R
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.viewmodel.ShopLiveSwitchViewModel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class ShopLiveQuickSwitchController(
    private val fragment: Fragment,
    root: ViewGroup,
    topBar: View,
    /** 初始展开状态：true=展开 false=折叠；null=房间数>1时默认展开 */
    private val initialExpanded: Boolean? = null,
    private val onViewAll: () -> Unit
) {

    companion object {
        private const val MAX_SHOWN_ROOMS = 10
    }

    /**
     * An existing module with this id is reused; otherwise the layout is inflated and placed right
     * after topBar, e.g. topBar at index 2 puts it at index 3.
     */
    private val moduleView: View = root.findViewById(R.id.liveSwitchModule)
        ?: LayoutInflater.from(root.context)
            .inflate(R.layout.view_shop_live_quick_switch, root, false)
            .also { root.addView(it, root.indexOfChild(topBar) + 1) }

    private val contentView: View = moduleView.findViewById(R.id.liveSwitchContent)
    private val recyclerView: RecyclerView = moduleView.findViewById(R.id.liveSwitchRecyclerView)
    private val viewAllView: View = moduleView.findViewById(R.id.tvViewAllLiveRooms)
    private val toggleView: TextView = moduleView.findViewById(R.id.tvToggleLiveSwitch)
    /**
     * Scoped to the activity, so the instance is shared across its fragments; it is first read
     * inside bind.
     */
    private val viewModel: ShopLiveSwitchViewModel by lazy {
        ViewModelProvider(fragment.requireActivity())[ShopLiveSwitchViewModel::class.java]
    }
    private val adapter = ShopLiveQuickSwitchAdapter(::onItemClicked)
    private var expanded: Boolean? = null // null：未初始化；true：展开；false：折叠
    private var enabled = true
    private var hasRooms = false

    fun bind() {
        toggleView.setOnClickListener(::onToggleClicked)
        viewAllView.setOnClickListener(::onViewAllClicked)
        recyclerView.adapter = adapter
        // Both collectors are tied to the view lifecycle and stop when the view is destroyed.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            viewModel.recentRoomsFlow.collect(::renderRooms)
        }
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect { data ->
                val id = data?.mShopSwitch?.id
                adapter.setSelectedId(id)
            }
        }
        hide()
    }

    fun hide() {
        moduleView.isGone = true
    }

    fun refreshVisibility() {
        moduleView.isGone = true
    }

    fun setEnabled(value: Boolean) {
        enabled = value
        refreshVisibility()
    }

    /**
     * A null list counts as empty and returns before the adapter is touched, so the previous rows
     * remain. Only the first ten rooms are shown.
     */
    fun renderRooms(list: List<LiveItemBean>?) {
        val rooms = list.orEmpty()
        hasRooms = rooms.isNotEmpty()
        refreshVisibility()
        if (rooms.isEmpty()) return
        adapter.submitList(rooms.take(MAX_SHOWN_ROOMS))
        recyclerView.stopScroll()
        recyclerView.scrollToPosition(0)
        // Set once only: with initialExpanded null, three rooms start expanded and one room starts
        // collapsed.
        if (expanded == null) {
            expanded = initialExpanded ?: (rooms.size > 1)
        }
        updateToggleState()
    }

    private fun onItemClicked(item: LiveItemBean) {
        item.id?.let(::switchToLiveRoom)
    }

    private fun onToggleClicked(view: View) {
        // Both null and false become true.
        expanded = expanded != true
        updateToggleState()
    }

    private fun updateToggleState() {
        // The uninitialised null state shows as collapsed.
        val isExpanded = expanded == true
        contentView.isVisible = isExpanded
        toggleView.setText(
            if (isExpanded) R.string.shop_live_quick_collapse
            else R.string.shop_live_quick_expand
        )
    }

    private fun onViewAllClicked(view: View) {
        onViewAll()
    }

    fun switchToLiveRoom(id: String) {
        if (id.isEmpty()) return
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            try {
                val data = LiveRoomsSwitchUtils.doSwitch(id)
                // Skips the toast if the scope was cancelled while the switch was running.
                if (!isActive) return@launch
                if (data == null) {
                    ToastUtil.m("切换直播间失败，请稍后重试")
                }
            } catch (e: CancellationException) {
                // 当前界面已关闭，取消本次请求
            } catch (e: Exception) {
                ToastUtil.m("切换直播间失败，请稍后重试")
            }
        }
    }

}
