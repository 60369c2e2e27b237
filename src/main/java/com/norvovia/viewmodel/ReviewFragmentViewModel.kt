/*
 * Holds a single mutable content string that starts empty and has no other state.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.base.BaseViewModel

class ReviewFragmentViewModel : BaseViewModel() {
    var content = ""
}
