/*
 * Suspend call object returning LiveRoomsSwitchUtils.getDomain for its id.
 */
package com.norvovia.utils

class AsyncDomainLambda(private val id: String) {
    suspend operator fun invoke(): String? {
        return LiveRoomsSwitchUtils.getDomain(id)
    }
}
