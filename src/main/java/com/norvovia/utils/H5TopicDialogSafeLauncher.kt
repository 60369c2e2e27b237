/*
 * Builds the same H5TopicInDialog from item and topic URL but displays it with showSafe; a null
 * item returns before the dialog is created.
 */
package com.norvovia.utils

import androidx.fragment.app.FragmentManager

import com.norvovia.bean.HistoryTopicBean
import com.norvovia.dialog.H5TopicInDialog

class H5TopicDialogSafeLauncher(
    private val item: HistoryTopicBean?,
    private val topicUrl: String,
    private val supportFragmentManager: FragmentManager
) {
    fun run() {
        val dialog = H5TopicInDialog.newInstance(item ?: return, topicUrl)
        dialog.showSafe(supportFragmentManager, "H5TopicInDialog")
    }
}
