/*
 * Wraps each endpoint of a network API interface in a suspend function that runs on the IO
 * dispatcher and returns a BaseResponse rather than throwing for ordinary failures. One API proxy
 * is built through NetWorkHttpManager on first use and shared by every method after that. Each
 * method takes the same path: call the endpoint, pass the result through withFailureMessage, and
 * if a non-cancellation exception is thrown, return that exception converted by
 * toRequestErrorResponse. Cancellation is rethrown, so a caller's coroutine scope still stops
 * normally.
 */
package vzan.live.chuan_shan_jia.api

import com.vellevik.lib_base.base.AppContextHolder
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.NetWorkHttpManager
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import vzan.live.chuan_shan_jia.bean.PangolinPointsConfigBean
import vzan.live.chuan_shan_jia.bean.PangolinReportUnlockData
import vzan.live.chuan_shan_jia.bean.PangolinSignBean
import vzan.live.chuan_shan_jia.bean.ShortPlayListBean
import vzan.live.chuan_shan_jia.bean.UpdateRecordsBean

object PangolinManager {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls from IO threads still
     * create the proxy only once.
     */
    private val apiLazy = lazy { createApi() }

    private fun api(): PangolinApi = apiLazy.value

    private fun createApi(): PangolinApi {
        return NetWorkHttpManager.create(PangolinApi::class.java)
    }

    /** 获取积分配置 */
    suspend fun getIntegerConfig(
        map: Map<String, String>,
    ): BaseResponse<PangolinPointsConfigBean> = withContext(Dispatchers.IO) {
        // The same try/catch shape repeats in every method below, so a change to the error
        // handling has to be made in each of them.
        try {
            api().getIntegerConfig(map).withFailureMessage()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // If the coroutine was cancelled while the request was running, the failure may
            // surface as a different exception, such as an I/O error. ensureActive then throws a
            // cancellation instead, so a cancelled caller does not receive an error response.
            coroutineContext.ensureActive()
            // The thrown exception is converted into a BaseResponse, so callers check the response
            // for failure rather than catching exceptions.
            e.toRequestErrorResponse()
        }
    }

    suspend fun getSign(): BaseResponse<PangolinSignBean?> = withContext(Dispatchers.IO) {
        try {
            api().getSign().withFailureMessage()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            coroutineContext.ensureActive()
            e.toRequestErrorResponse()
        }
    }

    /** 查询灰度 */
    suspend fun isGray(
        names: String,
    ): BaseResponse<ArrayList<String>> = withContext(Dispatchers.IO) {
        try {
            // The caller passes only the names to query; the zbId comes from AppContextHolder at
            // call time, so it reflects whatever value is current when the request is made.
            api().isGray(
                hashMapOf(
                    "zbId" to AppContextHolder.getZbId(),
                    "names" to names,
                ),
            ).withFailureMessage()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            coroutineContext.ensureActive()
            e.toRequestErrorResponse()
        }
    }

    /** 上报记录 */
    suspend fun reportRecord(
        bean: UpdateRecordsBean,
    ): BaseResponse<Any?> = withContext(Dispatchers.IO) {
        try {
            api().reportRecord(bean).withFailureMessage()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            coroutineContext.ensureActive()
            e.toRequestErrorResponse()
        }
    }

    /** 解锁数据上报 */
    suspend fun reportUnlockData(
        data: PangolinReportUnlockData,
    ): BaseResponse<Any?> = withContext(Dispatchers.IO) {
        try {
            api().reportUnlockData(data).withFailureMessage()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            coroutineContext.ensureActive()
            e.toRequestErrorResponse()
        }
    }

    /** 收藏 */
    suspend fun favorites(
        map: Map<String, String>,
    ): BaseResponse<Any?> = withContext(Dispatchers.IO) {
        try {
            api().favorites(map).withFailureMessage()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            coroutineContext.ensureActive()
            e.toRequestErrorResponse()
        }
    }

    /** 根据 uid 获取用户收藏短剧id集合 */
    suspend fun getFavoriteDramaIdsByUid(): BaseResponse<ArrayList<Long>> = withContext(Dispatchers.IO) {
        try {
            api().getFavoriteDramaIdsByUid().withFailureMessage()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            coroutineContext.ensureActive()
            e.toRequestErrorResponse()
        }
    }

    /** 分页获取解锁短剧列表 */
    suspend fun upLocakPage(
        map: Map<String, String>,
    ): BaseResponse<ShortPlayListBean> = withContext(Dispatchers.IO) {
        try {
            api().upLocakPage(map).withFailureMessage()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            coroutineContext.ensureActive()
            e.toRequestErrorResponse()
        }
    }

    /** 收藏分页列表 */
    suspend fun userFavoritesPage(
        map: Map<String, String>,
    ): BaseResponse<ShortPlayListBean> = withContext(Dispatchers.IO) {
        try {
            api().userFavoritesPage(map).withFailureMessage()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            coroutineContext.ensureActive()
            e.toRequestErrorResponse()
        }
    }
}
