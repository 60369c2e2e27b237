package com.vellevik.lib_base.base

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Base of the app's view models. BaseActivity and BaseFragment create theirs through a
 * ViewModelProvider, so each one lives in its screen's viewModelScope, and show their loading
 * dialog while loadingTextFlow holds a text ("" for the dialog's own).
 */
open class BaseViewModel : ViewModel() {

    private val loadingText = MutableStateFlow<String?>(null)

    val loadingTextFlow: StateFlow<String?> = loadingText.asStateFlow()

    fun showLoading() {
        loadingText.value = ""
    }

    fun showLoadingWithText(text: String) {
        loadingText.value = text
    }

    fun dismissLoading() {
        loadingText.value = null
    }

    fun hideLoading() {
        dismissLoading()
    }
}
