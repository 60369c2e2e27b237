/*
 * Asks AppManager.getDomain for a zbId's domain, sending zbId as the only map entry; an empty id
 * or a failed response gives null.
 */
package com.norvovia.utils

import com.norvovia.api.AppManager

internal class DomainLambda(
    private val zbId: String
) {

    suspend operator fun invoke(): String? {
        if (zbId.isEmpty()) return null
        val paramsMap = HashMap<String, String?>()
        paramsMap["zbId"] = zbId
        val response = AppManager.getDomain(paramsMap)
        if (response.isSuccess) {
            return response.dataBean as String?
        }
        return null
    }
}
