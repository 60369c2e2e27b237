package com.norvovia.viewmodel

import androidx.lifecycle.viewModelScope
import com.norvovia.api.AppManager
import com.norvovia.api.getWxToken
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import kotlinx.coroutines.launch

/**
 * Fetches the logged-in user's WeChat token and keeps it as the H5 token that the web pages get as
 * their app_token cookie; a failed request keeps the token there was.
 */
suspend fun HomeViewModel.getWxToken() {
    val result = AppManager.getWxToken(emptyMap())
    val token = result.dataBean?.token
    if (result.isSuccess && !token.isNullOrEmpty()) {
        VzanSPUtils.setH5Token(token)
    }
}

/**
 * Opens the room of a cluster build: the room kept from before ("0" in audit mode). A cluster
 * room needs no room request, so nothing opens without a kept room.
 */
fun HomeViewModel.loadClusterRooms() {
    val zbId = if (VzanSPUtils.isAuditVersion) "0" else LiveRoomsSwitchUtils.getZBId()
    if (zbId.isBlank()) return
    viewModelScope.launch {
        LiveRoomsSwitchUtils.doSwitch(zbId)
    }
}

/**
 * Loads a page of the user's recently watched topics (historyListSharedFlow).
 */
fun HomeViewModel.loadRecentTopics(pageIndex: Int, pageSize: Int) {
    viewModelScope.launch { loadTopicViewingHistory(pageIndex, pageSize) }
}

/**
 * Loads a page of the room's recommended, popular topics (recentHistorySharedFlow).
 */
fun HomeViewModel.loadPopularTopics(pageIndex: Int, pageSize: Int) {
    viewModelScope.launch { getTopicByVouch(pageIndex, pageSize) }
}
