/*
 * Creates an H5TopicInDialog from the history item and topic URL and shows it through the given
 * FragmentManager; a null item shows nothing.
 */
package com.norvovia.utils

import androidx.fragment.app.FragmentManager

import com.norvovia.bean.HistoryTopicBean
import com.norvovia.dialog.H5TopicInDialog

class H5TopicDialogLauncher(
    private val item: HistoryTopicBean?,
    private val topicUrl: String,
    private val supportFragmentManager: FragmentManager
) {
    fun run() {
        val dialog = H5TopicInDialog.newInstance(item ?: return, topicUrl)
        dialog.show(supportFragmentManager, "H5TopicInDialog")
    }
}
