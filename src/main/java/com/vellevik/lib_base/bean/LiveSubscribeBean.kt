/*
 * Pairs a mutable, nullable subscribe flag with a read-only, nullable id.
 */
package com.vellevik.lib_base.bean

data class LiveSubscribeBean(var subscribeFlag: String? = null, val zbId: String? = null)
