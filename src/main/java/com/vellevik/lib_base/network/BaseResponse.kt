/*
 * Wraps an API reply, reading msg also from Msg or message, with a merged payload and a success
 * flag.
 */
package com.vellevik.lib_base.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * api接口返回基类
 *
 * msg 返回消息
 * data 返回数据 可空
 */
data class BaseResponse<T>(
        val isok: Boolean? = false,
        val code: String? = "-1",
        val data: T?,
        @SerializedName(value = "msg", alternate = ["Msg", "message"]) val msg: String?,
        val dataObj: T?
) : Serializable {
    constructor(isok: Boolean?, data: T?, msg: String?, dataObj: T?) : this(isok, "-1", data, msg, dataObj)
    constructor(data: T?, msg: String?, dataObj: T?) : this(false, "-1", data, msg, dataObj)

    /**
     * Uses data, or dataObj when data is null.
     */
    val dataBean: T?
        get() = data ?: dataObj

    /**
     * True if isok is true or code is "0"; either one alone is enough.
     */
    val isSuccess: Boolean
        get() = isok == true || code == "0"
}
