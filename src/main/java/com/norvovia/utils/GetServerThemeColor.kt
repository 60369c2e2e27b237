/*
 * Asks the server for the type "851" site attribute of a zbid, parses its attrval JSON into an
 * AttrValBean and returns that bean's color. An empty id, a failed response, a missing attrval or
 * a parse error each yields null instead of an exception.
 */
package com.norvovia.utils

import com.google.gson.reflect.TypeToken
import com.vellevik.lib_base.utils.GsonUtils
import com.norvovia.api.HomeManager
import com.norvovia.bean.AttrValBean
import com.norvovia.bean.SiteAttributeValueCacheBean
import java.lang.reflect.Type

/**
 * 用户自定义主题颜色
 */
suspend fun getServerThemeColor(zbId: String): String? {
    // An empty id returns null before any request is sent.
    if (zbId.isEmpty()) {
        return null
    }
    var themeColor: String? = null
    try {
        val params = HashMap<String, String>().apply {
            put("zbid", zbId)
            put("type", "851")
        }
        val mResponse = HomeManager.getSiteAttributeValue(params)
        if (mResponse.isSuccess) {
            val resBean: SiteAttributeValueCacheBean? = mResponse.dataBean
            val attrval = resBean?.attrval
            // A null or empty attrval leaves themeColor null, so the function returns null.
            if (!attrval.isNullOrEmpty()) {
                var mAttrValBean: AttrValBean? = null
                try {
                    val type: Type =
                        object : TypeToken<AttrValBean>() {}.getType()
                    // a null result fails the cast and is handled like a parse error
                    mAttrValBean =
                        GsonUtils.getGson().fromJson<Any?>(attrval, type) as AttrValBean
                } catch (e: Exception) {
                    // A parse failure is only logged; mAttrValBean stays null, so the result is
                    // null.
                    e.printStackTrace()
                }
                themeColor = if (mAttrValBean != null) {
                    mAttrValBean.color
                } else {
                    null
                }
            }
        }
    } catch (e: Throwable) {
        // Any Throwable from the request or parsing ends in null rather than propagating to the
        // caller.
        return null
    }
    return themeColor
}
