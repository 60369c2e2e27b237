package com.norvovia.viewmodel

import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.bean.DataBean
import com.norvovia.bean.NativeUserInfoBean

class NativeHomeViewModel : BaseMviViewModel<LiveInfoUiState, ScanIntent, SettingsIntent>() {
    /**
     * These helpers never modify the state passed in; each returns a changed copy for the reducer
     * to apply.
     */
    companion object {
        // 类型 "53" 的组件在 data.list 的每个子项里还嵌套了一组模板，这里递归平铺到 out 中
        private fun collectTemplates(out: MutableList<com.norvovia.bean.TempJsonBean>, bean: com.norvovia.bean.TempJsonBean) {
            // The parent is added before its nested templates, so out is in depth-first pre-order.
            out.add(bean)
            if (bean.type == "53") {
                bean.data?.list?.orEmpty()?.forEach { subgroup ->
                    subgroup.list.orEmpty().forEach { collectTemplates(out, it) }
                }
            }
        }

        // 优先取 map 中同 id 的模板，类型 "53" 的组件再递归替换其子项中的模板
        private fun resolveTemplate(map: Map<String, com.norvovia.bean.TempJsonBean>, bean: com.norvovia.bean.TempJsonBean): com.norvovia.bean.TempJsonBean {
            // Falls back to the bean itself when its id is null or not in the map. Recursion runs
            // on the replacement, so a mapped type "53" template gets its own children resolved.
            val current = bean.id?.let(map::get) ?: bean
            val data = current.data
            if (current.type != "53" || data == null) {
                return current
            }
            // Rebuilds the subgroups by copy, leaving the input bean unchanged. A null data.list
            // comes back as an empty list.
            val nested = data.list.orEmpty().map { subgroup ->
                subgroup.copy(list = subgroup.list.orEmpty().map { nestedBean -> resolveTemplate(map, nestedBean) })
            }
            return current.copy(data = data.copy(list = nested))
        }

        private fun applyDataBean(bean: DataBean, state: LiveInfoUiState): LiveInfoUiState =
            state.copy(dataBean = bean, accountOnline = true)

        private fun applyUserInfo(present: Boolean, bean: NativeUserInfoBean?, state: LiveInfoUiState): LiveInfoUiState =
            state.copy(userInfo = bean, hasUserInfo = present)

        private fun applyGeneralizeRule(bean: com.norvovia.bean.GeneralizeruleBean, state: LiveInfoUiState): LiveInfoUiState =
            state.copy(generalizeRule = bean)

        private fun applyResultState(result: UserAgentStoreLoadResult, state: LiveInfoUiState): LiveInfoUiState =
            state.copy(
                followInfo = if (result.followInfoResultValue.ready) result.followInfoResultValue.followInfoValue else state.followInfo,
                followInfoReady = result.followInfoResultValue.ready,
                storeIsProtected = result.isStoreIsProtectedState
            )

        private fun setReadyState(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(componentReady = true)

        private fun clearReadyState(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(componentReady = false)

        /**
         * Unlike clearAccountOnline, this also resets memberPopupShown.
         */
        private fun clearAccountState(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(accountOnline = false, memberPopupShown = false)

        private fun clearAccountOnline(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(accountOnline = false)

        // 页面未就绪时递增 pageVersion
        private fun updatePageStatus(ready: Boolean, state: LiveInfoUiState): LiveInfoUiState =
            state.copy(
                isPageReady = ready,
                needRefresh = true,
                pageVersion = if (ready) state.pageVersion else state.pageVersion + 1
            )

        private fun setDirectPlayerInit(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(isDirectPlayerInit = true)

        private fun setAppPageInit(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(isAppPageInit = true)

        private fun clearAppPageInit(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(isAppPageInit = false)

        private fun setLoginJumped(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(loginJumped = true)

        private fun clearRetryState(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(loginJumped = false)

        private fun clearLoginJumped(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(loginJumped = false)

        /**
         * Showing the member popup also clears loginJumped.
         */
        private fun markMemberPopupShown(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(loginJumped = false, memberPopupShown = true)

        private fun clearMemberPopupShown(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(memberPopupShown = false)

        private fun clearCustomFlag(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(needRefresh = false)

        private fun incrementPage(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(pageVersion = state.pageVersion + 1)

        private fun logAgentTpError(error: Exception) {
            LogUtils.h("getAgentTp 请求失败：" + error)
            // Uses the fixed message when the exception has no message.
            ToastUtil.m(error.message ?: "专属直播加载失败，请稍后重试")
        }
    }
}
