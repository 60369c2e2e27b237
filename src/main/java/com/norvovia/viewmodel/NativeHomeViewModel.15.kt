package com.norvovia.viewmodel

import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.api.HomeManager
import com.norvovia.bean.ShopBean
import com.norvovia.bean.TempJsonBean

class NativeHomeViewModel : BaseMviViewModel<LiveInfoUiState, ScanIntent, SettingsIntent>()  {

    // ─────────────────────────────────────────────────────────────────────────────
    // 商品列表数据（type == "16"）
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * 加载所有 type == "16"（商品列表）模块的商品数据。
     * 结果写回传入列表中对应位置；任一模块出错即中止整个加载。
     */
    private suspend fun loadShopData(list: MutableList<TempJsonBean>) {
        // One exception stops the remaining modules, but modules already written back keep their
        // new shop lists.
        try {
            val zbId = getZbId()
            val followInfo = uiState.value.followInfo
            val isGeneralizeShopTemplate = (uiState.value.inuseTemplateBean?.applyid == 16).toString()

            for (i in list.indices) {
                val temp = list[i]
                if (temp.type != "16") continue
                val data = temp.data ?: continue

                val splitMap = HashMap<String, String?>()
                splitMap["ZbId"] = zbId
                splitMap["isGeneralizeShopTemplate"] = isGeneralizeShopTemplate
                splitMap["indexVerId"] = temp.guid ?: temp.id ?: ""
                if (!followInfo?.agentCategoryId.isNullOrBlank()) {
                    splitMap["categoryId"] = followInfo!!.agentCategoryId
                }

                when (data.source) {
                    1 -> {
                        splitMap["Sort"] = "addtime"
                        splitMap["Orderby"] = "desc"
                        splitMap["pagesize"] = "50"
                    }
                    2 -> {
                        if (data.itemType == 1) {
                            val cat = data.categoryIds
                            val typeId = cat?.firstCatId ?: continue
                            if (typeId.isBlank() || typeId == "0") continue
                            // The second category wins unless blank or "0": first "12" with second
                            // "0" sends "12".
                            val typeId2 = cat.secondCatId
                            splitMap["ProductTypesStr"] =
                                if (typeId2.isNullOrBlank() || typeId2 == "0") typeId else typeId2
                        } else {
                            val ids = data.itemIds ?: continue
                            if (ids.isEmpty()) continue
                            // Item ids [3, 7] are sent as "3,7".
                            splitMap["ProductIdStr"] = ids.joinToString(",")
                        }
                    }
                    else -> continue
                }

                val response = HomeManager.getShopList(splitMap)
                // On a failed response the module keeps its previous data.
                if (response.isSuccess) {
                    val rawList = response.dataBean ?: continue
                    // Only an explicit false hides a product; a null storeDisplay counts as shown.
                    val filtered = rawList.filter { it.storeDisplay != false }

                    val newShopList: List<ShopBean> = when (data.source) {
                        1 -> {
                            // A null count keeps every filtered product; take also returns all
                            // when count exceeds the size.
                            val show = data.count ?: filtered.size
                            filtered.take(show)
                        }
                        2 -> {
                            if (data.isAgentShow == 1) {
                                filterByAgentProducts(filtered, zbId)
                            } else {
                                filtered
                            }
                        }
                        else -> filtered
                    }

                    // Replacing the element at i with a copy keeps indices valid, because the loop
                    // never adds or removes entries; modules that aren't type "16", or are
                    // skipped, keep their original object.
                    list[i] = temp.copy(data = data.copy(shopList = newShopList))
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("=========商品列表解析失败========$e")
        }
    }

}
