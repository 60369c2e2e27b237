package com.norvovia.ui.web

/**
 * Publishes whether subscribe messages are open ("1") to the fragment.
 */
suspend fun setOpenSubscribeMsg(fragment: BaseWebViewFragment<*, *>, isOpen: String?) {
    // Any value but exactly "1", including null, emits false.
    fragment.webViewModel.switchFlow.emit(isOpen == "1")
}
