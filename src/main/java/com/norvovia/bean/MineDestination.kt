package com.norvovia.bean

/**
 * Where a "mine" page entry leads: a route name and the absolute H5 URL.
 */
data class MineDestination(
    val route: String = "",
    val url: String,
)
