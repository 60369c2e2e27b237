/*
 * Fetches the main bottom menu for a zbId through HomeManager; an empty id skips the request, and
 * a failed response returns null.
 */
package com.norvovia.utils

import com.norvovia.api.HomeManager
import com.norvovia.bean.MainBottomMenuBean

internal class MainBottomNavigationLambda(
    private val zbId: String
) {
    suspend operator fun invoke(): MainBottomMenuBean? {
        if (zbId.isEmpty()) return null

        val response = HomeManager.getMainBottomMenu(zbId)
        if (response.isSuccess) {
            return response.dataBean as MainBottomMenuBean?
        }
        return null
    }
}
