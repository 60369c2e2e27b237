package com.norvovia.viewmodel

import com.google.gson.Gson
import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.api.HomeManager
import com.norvovia.bean.AttrValBean
import com.norvovia.bean.InuseTemplateBean
import com.norvovia.bean.ShopBean
import com.norvovia.utils.DataStoreUtils

class NativeHomeViewModel : BaseMviViewModel<LiveInfoUiState, ScanIntent, SettingsIntent>() {

    // ─────────────────────────────────────────────
    // Coroutine helpers
    // ─────────────────────────────────────────────

    /**
     * 拉取最新模板并与缓存对比，有变化则保存并应用。
     */
    suspend fun fetchAndRefreshTemplate(): InuseTemplateBean? {
        val cachedBean = stateFlow.value.inuseTemplateBean

        return try {
            val response = fetchInuseTemplate()
            if (!response.isSuccess) {
                ToastUtil.m(response.msg ?: "数据解析异常")
                LogUtils.h("=============接口异常数据解析异常:${response.msg}")
                return null
            }
            val bean = response.dataBean
            LogUtils.h("=============接口=====$bean")
            if (bean == null) return null

            // Applyid 16 sets both chain flags, while 14 sets only isChain.
            if (bean.applyid == 14 || bean.applyid == 16) {
                bean.isChain = true
                if (bean.applyid == 16) bean.isChainShop = true
            }

            // The chain flags are set before this check, so the comparison with the cached bean
            // includes them. When the beans are equal, saving and re-applying are both skipped.
            if (bean == cachedBean) return bean

            DataStoreUtils.putObject("inuse_template_bean", bean)
            applyTemplate(bean)
            bean
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.h("=============接口异常$e")
            null
        }
    }

    // ─────────────────────────────────────────────
    // 工具方法
    // ─────────────────────────────────────────────

    fun parseAttrColor(json: String?): String? {
        return try {
            val attrValBean = Gson().fromJson(json, AttrValBean::class.java)
            // Unparseable JSON and a blank color both give null.
            attrValBean?.color?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // ─────────────────────────────────────────────
    // 商品过滤（suspend 函数）
    // ─────────────────────────────────────────────

    /**
     * 过滤代理授权商品；请求失败时返回原列表
     */
    suspend fun filterByAgentProducts(
        allProducts: List<ShopBean>,
        liveIdStr: String
    ): List<ShopBean> {
        val followInfo = stateFlow.value.followInfo ?: return emptyList()
        val agentId = followInfo.agentId
        // Missing follow info, a blank agent id, or a store id that is null or "0" yields an empty
        // list, not the original list.
        if (agentId.isNullOrBlank() || followInfo.followStoreId == null || followInfo.followStoreId == "0") {
            return emptyList()
        }
        // Products without an id are left out of the query and can never pass the filter.
        val productIds = allProducts.mapNotNull { it.id }.joinToString(",")
        if (productIds.isBlank()) return emptyList()
        return try {
            val baseResponse = HomeManager.getAgentProductIds(
                HashMap<String, String>().apply {
                    put("zbId", liveIdStr)
                    put("storeId", followInfo.followStoreId!!)
                    put("proIds", productIds)
                    LogUtils.h("=============followInfo.agentCategoryId====${followInfo.agentCategoryId}")
                    if (!followInfo.agentCategoryId.isNullOrBlank())
                        put("agentCategoryId", followInfo.agentCategoryId!!)
                }
            )
            if (baseResponse.isSuccess) {
                val dataBean = baseResponse.dataBean
                if (!dataBean.isNullOrEmpty()) {
                    val allow = dataBean.toSet()
                    allProducts.filter { it.id != null && allow.contains(it.id) }
                } else emptyList()
            } else allProducts
        } catch (e: Exception) {
            allProducts
        }
    }
}
