package com.norvovia.viewmodel

/**
 * How a request to subscribe to (or unsubscribe from) a live room's push ended.
 */
enum class HomeTopicSubscriptionStatus {
    SUBSCRIBED,
    SUBMITTED,
    CANCELLED,
    FAILED,
}
