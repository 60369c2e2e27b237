/*
 * Holds the topic page's state and, from its link, asks AppManager for the topic's attributes,
 * then publishes whether record protection is on through protectFlow, which replays the latest
 * value to new collectors.
 */
package com.norvovia.viewmodel

import androidx.lifecycle.viewModelScope
import com.vellevik.lib_base.base.BaseViewModel
import com.norvovia.api.AppManager
import com.norvovia.bean.AppPlayerTopicInfoBean
import com.norvovia.bean.ApplyWindowInsetsBean
import com.norvovia.bean.TopicAttributeByLinkBean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class H5TopicLiveViewModel: BaseViewModel() {


    companion object {
        // Attribute type that, with value "1", turns on record protection for the topic
        const val TOPIC_ATTR_TYPE = 1332
    }

    /**
     * With no replay, insets emitted before any collector subscribes are dropped.
     */
    val windowInsetsFlow: MutableSharedFlow<ApplyWindowInsetsBean> by lazy { MutableSharedFlow<ApplyWindowInsetsBean>() }

    val protectFlow: MutableSharedFlow<Boolean> by lazy { MutableSharedFlow<Boolean>(replay = 1) }

    var protectSetting: Boolean? = true




    var topicId: String? = null
    var topicInfo: AppPlayerTopicInfoBean? = null
    var topicLink: String? = ""

    fun getLiveRecordProtectSetting() {
        viewModelScope.launch {
            val topicLink = topicLink ?: ""
            // A null or blank link ends the coroutine without emitting, so protectFlow keeps
            // whatever it last held.
            if (topicLink.isBlank()) return@launch


            val mTopicResult =
                AppManager.getTopicAttributeByLink(topicLink)

            // This stays false when the request fails, so a failure reads as protection off.
            var secretMode = false

            if (mTopicResult.isSuccess) {
                // An attribute with type 1332 and attrVal "1" gives true, while type 1332 with
                // "0", or an empty or null list, gives false.
                val secretRespose = mTopicResult.dataBean as TopicAttributeByLinkBean?


                secretMode = secretRespose?.attributes?.any {
                    it.type == TOPIC_ATTR_TYPE && it.attrVal == "1"
                } ?: false


            }

            protectFlow.emit(secretMode)

        }


    }



    var enabled = true

}
