package com.norvovia.viewmodel

import com.vellevik.lib_base.base.BaseViewModel

/**
 * The splash screen's view model; the splash keeps no state of its own beyond its activity.
 */
class SplashViewModel : BaseViewModel()
