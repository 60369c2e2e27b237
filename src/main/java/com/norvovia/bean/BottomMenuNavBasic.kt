/*
 * Wraps the bottom navigation style as a nullable string code.
 */
package com.norvovia.bean

data class BottomMenuNavBasic @JvmOverloads constructor(
    val bottomBasicType: String? = null
) {
    /**
     * These are the known codes for bottomBasicType; the default null matches none of them.
     */
    companion object {
        const val BottomMenuNavTypeGeneral = "0"
        const val BottomMenuNavTypeText = "1"
        const val BottomMenuNavTypeCamel = "2"
    }
}
