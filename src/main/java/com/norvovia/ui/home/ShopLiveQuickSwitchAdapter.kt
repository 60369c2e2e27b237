/*
 * The list is diffed by room id, and the selection is kept apart in selectedId. The diff cannot
 * see a change of selection, so setSelectedId redraws every row. Binding fills the name, the id
 * label, the selected state and its text colour, and the logo, and wires each row's tap to
 * onItemClick.
 */
package com.norvovia.ui.home

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.norvovia.R
import com.norvovia.databinding.ItemShopLiveSwitchBinding
import com.vellevik.lib_base.bean.LiveItemBean

/**
 * The rooms of the quick switch strip, in the item layout of the switch screen; the current room
 * is marked selected, and a tap hands its room to [onItemClick].
 */
class ShopLiveQuickSwitchAdapter(
    private val onItemClick: (LiveItemBean) -> Unit
) : ListAdapter<LiveItemBean, ShopLiveQuickSwitchAdapter.Holder>(DIFF) {

    private var selectedId: String? = null

    /**
     * Setting the same id again returns early, which skips the full redraw.
     */
    fun setSelectedId(id: String?) {
        if (selectedId == id) return
        selectedId = id
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemShopLiveSwitchBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        val binding = holder.binding
        binding.tvName.text = item.name
        // An id of 42 shows "ID 42". A null or empty id shows an empty label.
        binding.tvId.text = item.id?.takeIf { it.isNotEmpty() }?.let { "ID $it" } ?: ""
        // A row with a null id is never selected, even when selectedId is also null.
        binding.root.isSelected = item.id != null && item.id == selectedId
        // The text colour follows the selected state set just above, so isSelected must be
        // assigned first.
        binding.tvName.setTextColor(
            binding.root.context.getColor(if (binding.root.isSelected) R.color.colorAccent else R.color.text_title)
        )
        Glide.with(binding.ivLogo).load(item.logoImg).into(binding.ivLogo)
        // The listener captures the item bound to this row, so a recycled row always reports its
        // current room.
        binding.root.setOnClickListener { onItemClick(item) }
    }

    class Holder(val binding: ItemShopLiveSwitchBinding) : RecyclerView.ViewHolder(binding.root)

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<LiveItemBean>() {
            // Rows match when their ids are equal. Content equality then relies on LiveItemBean's
            // equals.
            override fun areItemsTheSame(oldItem: LiveItemBean, newItem: LiveItemBean) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: LiveItemBean, newItem: LiveItemBean) = oldItem == newItem
        }
    }
}
