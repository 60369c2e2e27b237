package com.norvovia.jpush

import com.vellevik.lib_base.base.BaseViewModel

/**
 * JPushActivity's view model: the trampoline keeps no state of its own.
 */
class JPushViewModel : BaseViewModel()
