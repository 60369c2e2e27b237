package com.norvovia.bean

/**
 * One member payment record: what was paid for, when, and the amount text.
 */
data class MineMemberRecordUiModel(
    val title: String,
    val time: String,
    val amount: String,
)
