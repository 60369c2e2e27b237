/*
 * Carries a nullable discount label and price; @Immutable lets Compose treat instances as stable.
 */
package com.norvovia.bean

import androidx.compose.runtime.Immutable
import kotlin.jvm.JvmOverloads

@Immutable
data class MemberDiscountBean @JvmOverloads constructor(
    val discount: String? = null,
    val price: Long? = null,
)
