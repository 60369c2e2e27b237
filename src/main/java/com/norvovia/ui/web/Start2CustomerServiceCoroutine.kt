/*
 * Parses a JSON string into a Go2CustomerServiceBean and opens customer service with it, passing
 * null when parsing fails.
 */
package com.norvovia.ui.web

import com.google.gson.reflect.TypeToken
import com.vellevik.lib_base.bean.Go2CustomerServiceBean
import com.vellevik.lib_base.utils.GsonUtils
import com.norvovia.utils.CustomerServiceEntry

internal class Start2CustomerServiceCoroutine(private val json: String) {

    suspend fun start() {
        val customerServiceData = try {
            // If Gson yields null, as for an empty string, the non-null cast throws and the catch
            // turns that into null.
            GsonUtils.getGson().fromJson<Any>(json, object : TypeToken<Go2CustomerServiceBean?>() {}.type) as Go2CustomerServiceBean
        } catch (exception: Exception) {
            exception.printStackTrace()
            null
        }
        CustomerServiceEntry.start2CustomerService(customerServiceData)
    }
}
