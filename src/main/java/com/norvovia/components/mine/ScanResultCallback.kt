package com.norvovia.components.mine

import com.norvovia.controller.ScanController

/**
 * A scan result handler of the mine components: ScanController reports a handled scan as
 * onSuccess(null); onError carries a failure's code and message where one is reported.
 */
interface ScanResultCallback : ScanController.ScanCallback {
    fun onSuccess(data: Any?)

    fun onError(code: Int, message: String?)

    override fun onSuccess() = onSuccess(null)
}
