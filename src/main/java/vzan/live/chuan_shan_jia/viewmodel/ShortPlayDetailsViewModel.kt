package vzan.live.chuan_shan_jia.viewmodel

import com.vellevik.lib_base.base.BaseViewModel

/**
 * The drama detail screen keeps no state of its own; the SDK widget does.
 */
class ShortPlayDetailsViewModel : BaseViewModel()
