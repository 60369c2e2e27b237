package com.norvovia.viewmodel

import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.api.HomeManager
import com.norvovia.bean.InuseTemplateBean
import com.norvovia.bean.LiveRoomInfoBean
import com.norvovia.bean.TempJsonBean
import com.norvovia.utils.AppDataCenter
import java.util.concurrent.CancellationException

class NativeHomeViewModel : BaseMviViewModel<LiveInfoUiState, ScanIntent, SettingsIntent>() {

    // 拉取直播间信息；请求期间 zbId 变化时丢弃结果
    private suspend fun loadLiveRoomInfo(): LiveRoomInfoBean? {
        val zbId = getZbId()
        return try {
            val response = getLiveRoomInfo(zbId)
            if (response.isSuccess) {
                response.dataBean?.let {
                    // The suspended request may finish after the zbId has changed, so the result
                    // is dropped rather than saved under the wrong room.
                    if (getZbId() == zbId) {
                        AppDataCenter.saveLiveRoomInfo(zbId, it)
                        AppDataCenter.liveRoomInfo
                    } else null
                }
            } else null
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being logged and turned
            // into null.
            throw e
        } catch (e: Exception) {
            LogUtils.e("SiteInfoById 请求异常：$e")
            null
        }
    }

    fun applyTemplate(bean: InuseTemplateBean) {
        // A null tempJson gives an empty list.
        val list = bean.tempJson?.let { parseTempJsonList(it) }.orEmpty()
        val pageBgType     = bean.pageBgType ?: 0
        // A null or blank color falls back to "#f8f9fa".
        val pageBgColor    = bean.pageBgColor?.takeIf { it.isNotBlank() } ?: "#f8f9fa"
        val pageBgImage    = bean.pageBgImage.orEmpty()
        val pageBgShowType = bean.pageBgShowType ?: 0

        updateState {
            applyTemplateState(bean, list, pageBgType, pageBgColor, pageBgImage, pageBgShowType)
        }
    }

    /**
     * 1. 检查是否为积分商城组件（类型 51）
     * 2. 如果是，获取商品列表和商城标题并合并数据
     */
    private suspend fun loadPointsMallData(list: MutableList<TempJsonBean>) {
        try {
            // Read once so every request in the loop uses the same zbId.
            val currentZbId = getZbId()
            
            // 找到所有积分商城组件（类型 51）
                for (i in list.indices) {
                    // Items are replaced through list[i] without changing the size, so the index
                    // loop stays valid.
                    val item = list[i]

                    // 检查当前组件是否为 51
                    if (item.type != "51") continue
                    val data = item.data ?: continue
                    val itemIds = data.itemIds

                    if (itemIds.isNullOrEmpty()) continue

                    // Step 1: 获取商品详情 (idList)
                    val compensationMap = HashMap<String, String>()
                    compensationMap["zbId"] = currentZbId
                    // For example, itemIds ["3", "7"] is sent as "3,7".
                    compensationMap["idList"] = itemIds.joinToString(",")

                    // A. 发起请求获取商品 dataList
                    val compensResp = HomeManager.getPointsMallGoods(compensationMap)
                    val dataList = compensResp.dataBean

                    // 若接口成功且列表不为空，再去获取标题；否则直接跳过当前循环
                    if(!compensResp.isSuccess||dataList.isNullOrEmpty()){
                        continue
                    }
                    var mallTitle: String? = null
                    val mallMap = HashMap<String, String>()
                    mallMap["zbId"] = currentZbId

                    // A failed title request still lets the goods list be applied, with a null
                    // mallTitle.
                    try {
                        // 发起请求获取标题
                        val basicResp = HomeManager.getPointsMallBasic(mallMap)
                        if (basicResp.isSuccess) {
                            val basicData = basicResp.dataBean
                            mallTitle = basicData?.title
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // 请求失败不影响主流程，保持 mallTitle 为 null
                    }

                    // Step 3: 组装最终结果
                    list[i] = item.copy(
                        data = data.copy(
                            // 赋值：商品列表 dataList
                            modelDataList = dataList,
                            // 赋值：成功后的标题
                            mallTitle = mallTitle
                        )
                    )
                }

        } catch (e: Exception) {
            // An exception here stops the remaining components; items already replaced keep their
            // new data.
            e.printStackTrace()
            LogUtils.e("loadPointsMallData error: $e")
        }
    }

}
