/*
 * Bundles a subscription status with an optional subscribed flag and a message.
 */
package com.norvovia.viewmodel

data class HomeTopicSubscriptionResult(
    val status: HomeTopicSubscriptionStatus,
    val isSubscribed: Boolean? = null,
    val message: String = "",
)
