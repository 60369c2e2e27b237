package com.norvovia.viewmodel

import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.vellevik.lib_base.network.BaseResponse
import com.norvovia.api.HomeManager
import com.norvovia.bean.LiveRoomInfoBean
import com.norvovia.bean.NativeUserInfoBean
import com.norvovia.bean.SiteInfoBean
import com.norvovia.bean.SiteInfoModuleBean
import com.norvovia.utils.DataStoreUtils

class NativeHomeViewModel  : BaseMviViewModel<LiveInfoUiState, ScanIntent, SettingsIntent>() {

  suspend fun toggleFollow() {
    val userInfo: NativeUserInfoBean? = getStateFlow().value.userInfo
    val zbId = getZbId()
    // Role "1" or "2" opens the live settings page instead of following
    if (userInfo?.roleId == "1" || userInfo?.roleId == "2") {
      val siteUrl = getStateFlow().value.siteInfo?.httpsDomainUrl
      if (!siteUrl.isNullOrBlank()) {
      emitEvent(SettingsIntent.NavigateToSettings("${siteUrl}/live/liveset-${zbId}"))
      }
      // Returns even when the domain is blank, so these roles never send a follow request.
      return
    }
    // A missing user info counts as not followed, so the request becomes a follow.
    val currentFocus = userInfo?.isFocus == true
    val newFocus = !currentFocus
    // cancleFlag is "0" when already followed and "1" otherwise, so it always sends the opposite
    // of the current state.
    val param = hashMapOf(
      "cancleFlag" to if (currentFocus) "0" else "1",
      "liveid" to zbId,
      "types" to "focus",
      "focustype" to "click",
      "generalizeShopId" to "0"
    )
    try {
      val responseBean = HomeManager.focusLive(param)
      if (responseBean.isSuccess) {
        val updatedUserInfo = userInfo?.copy(isFocus = newFocus)
        // State changes only after a successful response; with null userInfo, isFocus still
        // updates but nothing is stored.
        reduce { copy(isFocus = newFocus, userInfo = updatedUserInfo) }
        updatedUserInfo?.let { DataStoreUtils.putObject("home_native_user_info", it) }
        if (newFocus) {
          emitEvent(SettingsIntent.ShowToast("关注成功"))
        } else {
          emitEvent(SettingsIntent.ShowToast("取消关注成功"))
        }
      } else {
        emitEvent(SettingsIntent.ShowToast(responseBean.msg ?: "操作失败"))
      }
    } catch (e: Exception) {
      e.printStackTrace()
      emitEvent(SettingsIntent.ShowToast(e.toString() ?: "网络异常，请稍后重试"))
    }
  }

  suspend fun getSiteInfo(): BaseResponse<SiteInfoBean> {
    val params = hashMapOf("zbid" to getZbId())
    return HomeManager.getSiteInfo(params)
  }

  suspend fun getLiveRoomInfo(zbid: String): BaseResponse<LiveRoomInfoBean> {
    val params = hashMapOf(
      "zbid" to zbid,
      "generalizeShopId" to "0",
      "isNewDomain" to "1"
    )
    return HomeManager.getLiveRoomInfo(params)
  }

  suspend fun getSiteInfoModule(): BaseResponse<SiteInfoModuleBean> {
    val params = hashMapOf("askId" to "0", "zbid" to getZbId())
    return HomeManager.getSiteInfoModule(params)
  }
}
