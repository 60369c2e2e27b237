/*
 * Converts the X5 permission bitmask into Android PermissionRequest resource names, and converts
 * the resources the user granted back into a mask for respond. Only the microphone bit (4) and
 * camera bit (2) are mapped, so other bits are ignored.
 */
package com.norvovia.ui.web.utils

import android.webkit.PermissionRequest

/**
 * 对 X5 WebView 麦克风/摄像头权限请求的封装。封装后可通过 [grant] 或 [deny] 对权限给出最终的授权或拒绝。
 *
 * 该类只封装了 X5 WebView 权限请求的两种资源类型(摄像头、麦克风)的权限，其余不在范围
 *
 * [grant]：因为 X5 WebView 请求的资源可能为 1、摄像头权限，2、麦克风权限，3、两者权限，
 * 本类这将 3 个类型的组合情况转换为系统 [PermissionRequest] 可识别的摄像头和麦克风，需要[grant] 传递用户同意的授权情况，也就是指明自己需要什么权限。
 * */
class X5MediaPermissionRequest(
    private val origin: String,
    private val resourceMask: Long,
    private val respond: (String, Long, Boolean) -> Unit,
) {
    /**
     * Example: mask 6 yields audio and video; mask 1 yields an empty array.
     */
    val resources: Array<String> =
        buildList {
            // 4：麦克风权限位
            if ((resourceMask and 4L) != 0L) {
                add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            }
            // 2：摄像头权限位
            if ((resourceMask and 2L) != 0L) {
                add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            }
        }.toTypedArray()

    /**
     * Example: requested mask 4, granted audio and video gives 6 and 4 = 4, so the reply never
     * exceeds what was requested.
     */
    fun grant(grantedResources: Array<out String>) {
        val grantedMask =
            (if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in grantedResources) {
                4L
            } else {
                0L
            }) or
                (if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in grantedResources) {
                    2L
                } else {
                    0L
                })
        respond(origin, grantedMask and resourceMask, false)
    }

    /**
     * Replies with an empty mask, granting nothing.
     */
    fun deny() {
        respond(origin, 0L, false)
    }
}
