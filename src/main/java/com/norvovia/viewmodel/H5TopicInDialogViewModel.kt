package com.norvovia.viewmodel

import com.norvovia.bean.HistoryTopicBean
import com.vellevik.lib_base.base.BaseViewModel

/**
 * The topic the H5TopicInDialog shows, the URL it was opened for and the room it belongs to, kept
 * in the activity's store across the dialog's own recreation.
 */
class H5TopicInDialogViewModel : BaseViewModel() {
    var topicBean: HistoryTopicBean? = null
    var topicUrl: String? = null
    var zbId: String? = null
}
