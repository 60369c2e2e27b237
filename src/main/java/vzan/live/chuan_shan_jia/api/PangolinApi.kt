/*
 * Declares the short-drama endpoints as Retrofit suspend functions, each answering in a
 * BaseResponse envelope whose data type is the bean shown. The GET calls that take a QueryMap send
 * each pair as a query parameter, and the two POST calls send their bean as the JSON-converted
 * request body. The sign-in and collection helpers read results of the same names through
 * PangolinManager.
 */
package vzan.live.chuan_shan_jia.api

import com.vellevik.lib_base.network.BaseResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap
import vzan.live.chuan_shan_jia.bean.PangolinPointsConfigBean
import vzan.live.chuan_shan_jia.bean.PangolinReportUnlockData
import vzan.live.chuan_shan_jia.bean.PangolinSignBean
import vzan.live.chuan_shan_jia.bean.ShortPlayListBean
import vzan.live.chuan_shan_jia.bean.UpdateRecordsBean

/**
 * The short-drama service on the API host (relative paths, one per call).
 */
interface PangolinApi {

    @GET("shortplay/getIntegerConfig")
    suspend fun getIntegerConfig(@QueryMap map: Map<String, String>): BaseResponse<PangolinPointsConfigBean>

    /**
     * The data type is nullable, so even a successful answer may carry no settings.
     */
    @GET("shortplay/getSign")
    suspend fun getSign(): BaseResponse<PangolinSignBean?>

    @GET("shortplay/isGray")
    suspend fun isGray(@QueryMap map: Map<String, String>): BaseResponse<ArrayList<String>>

    @POST("shortplay/reportRecord")
    suspend fun reportRecord(@Body bean: UpdateRecordsBean): BaseResponse<Any?>

    @POST("shortplay/reportUnlockData")
    suspend fun reportUnlockData(@Body data: PangolinReportUnlockData): BaseResponse<Any?>

    @GET("shortplay/favorites")
    suspend fun favorites(@QueryMap map: Map<String, String>): BaseResponse<Any?>

    /**
     * The ids are Longs, as in UpdateRecordsBean and the detail screen's drama id.
     */
    @GET("shortplay/getFavoriteDramaIdsByUid")
    suspend fun getFavoriteDramaIdsByUid(): BaseResponse<ArrayList<Long>>

    /**
     * This call and userFavoritesPage answer with the same page shape: a list of ShortPlayItemBean
     * plus the total count.
     */
    @GET("shortplay/upLocakPage")
    suspend fun upLocakPage(@QueryMap map: Map<String, String>): BaseResponse<ShortPlayListBean>

    @GET("shortplay/userFavoritesPage")
    suspend fun userFavoritesPage(@QueryMap map: Map<String, String>): BaseResponse<ShortPlayListBean>
}
