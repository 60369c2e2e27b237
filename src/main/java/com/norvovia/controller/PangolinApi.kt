package com.norvovia.controller

import com.norvovia.bean.InuseTemplateBean

/**
 * The home template the native home page shows now, bound each time the page's in-use template
 * changes.
 */
object PangolinApi {

    var template: InuseTemplateBean? = null
        private set

    fun bindTemplate(template: InuseTemplateBean?) {
        this.template = template
    }
}
