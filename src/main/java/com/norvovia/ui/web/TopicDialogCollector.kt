/*
 * Shows a topic dialog on the fragment's activity for each bean that has a URL, passing the bean,
 * that URL and the current room id; beans without a URL are ignored.
 */
package com.norvovia.ui.web

import com.norvovia.bean.HistoryTopicBean
import com.norvovia.dialog.H5TopicInDialog
import com.norvovia.utils.LiveRoomsSwitchUtils
import kotlinx.coroutines.flow.FlowCollector

internal class TopicDialogCollector(
    private val fragment: BaseWebViewFragment<*, *>
) : FlowCollector<HistoryTopicBean> {
    override suspend fun emit(value: HistoryTopicBean) = showTopicDialog(value)

    private suspend fun showTopicDialog(bean: HistoryTopicBean) {
        bean.url?.let {
            H5TopicInDialog.newInstance(bean, it, LiveRoomsSwitchUtils.getZBId())
                .show(fragment.requireActivity().supportFragmentManager, "H5TopicInDialog")
        }
    }
}
