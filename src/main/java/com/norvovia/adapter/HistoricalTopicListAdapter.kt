/*
 * Binds each HistoryTopicBean to a list row: Glide loads the cover image into cover_iv, falling
 * back to the moren_pic drawable on error, and name_tv shows the title.
 */
package com.norvovia.adapter

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.norvovia.R
import com.norvovia.bean.HistoryTopicBean

class HistoricalTopicListAdapter(layoutResId: Int, list: List<HistoryTopicBean>) : BaseQuickAdapter<HistoryTopicBean, BaseViewHolder>(layoutResId, list) {

    /**
     * Refers to the same list handed to the constructor, assigned once in init.
     */
    var items: List<HistoryTopicBean>

    init {
        items = list
    }

    override fun convert(helper: BaseViewHolder, item: HistoryTopicBean) {
        Glide.with(mContext).load(item.cover).error(R.drawable.moren_pic).into(helper.getView<View>(R.id.cover_iv) as ImageView)
        helper.setText(R.id.name_tv, item.title)
    }

}
