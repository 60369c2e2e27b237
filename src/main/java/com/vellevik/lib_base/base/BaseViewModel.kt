package com.vellevik.lib_base.base

import androidx.lifecycle.ViewModel

/**
 * Base of the app's view models. BaseActivity and BaseFragment create theirs through a
 * ViewModelProvider, so each one lives in its screen's viewModelScope.
 */
open class BaseViewModel : ViewModel()
