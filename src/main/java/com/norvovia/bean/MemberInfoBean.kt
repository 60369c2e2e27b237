/*
 * Holds a nullable membership flag, so callers must handle null apart from false.
 */
package com.norvovia.bean

import androidx.compose.runtime.Immutable
import kotlin.jvm.JvmOverloads

@Immutable
data class MemberInfoBean @JvmOverloads constructor(
    val isMember: Boolean? = null,
)
