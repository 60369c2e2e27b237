/*
 * Holds the result of prepareRemoteMenu: the validated menu copies and the normalized bottom type.
 */
package com.norvovia.ui

import com.norvovia.bean.RemoteMainBottomMenu

internal data class PreparedRemoteMenu(
    val menus: List<RemoteMainBottomMenu>,
    val bottomBasicType: String,
)
