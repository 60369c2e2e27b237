/*
 * The two public constructors fill exactly one of message and messageRes, and showDescription
 * prefers message when it is non-null. popup holds the window shown in launchPermissionRequest
 * until finishPermissionRequest dismisses it, and it stays null when showing failed.
 */
package permission

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.annotation.StringRes
import com.hjq.permissions.IPermissionInterceptor
import com.hjq.permissions.OnPermissionCallback
import com.vellevik.lib_base.databinding.BasePermissionDescriptionPopupBinding

/**
 * 权限申请拦截器：系统权限弹窗出现期间，在屏幕顶部显示申请该权限的用途说明，申请结束后关闭。
 */
class PermissionMessage private constructor(
    @StringRes private val messageRes: Int,
    private val message: String?
) : IPermissionInterceptor {

    constructor(@StringRes messageRes: Int) : this(messageRes, null)

    constructor(message: String) : this(0, message)

    private var popup: PopupWindow? = null

    override fun launchPermissionRequest(
        activity: Activity,
        allPermissions: List<String>,
        callback: OnPermissionCallback?
    ) {
        showDescription(activity)
        // The description is shown before the default request starts, so it is already up when the
        // system dialog appears.
        super.launchPermissionRequest(activity, allPermissions, callback)
    }

    override fun finishPermissionRequest(
        activity: Activity,
        allPermissions: List<String>,
        skipRequest: Boolean,
        callback: OnPermissionCallback?
    ) {
        // The popup is closed and cleared even when the request was skipped; a second call finds
        // null and does nothing.
        popup?.dismiss()
        popup = null
    }

    private fun showDescription(activity: Activity) {
        val binding = BasePermissionDescriptionPopupBinding.inflate(activity.layoutInflater)
        binding.messageText.text = message ?: activity.getString(messageRes)
        val window = PopupWindow(binding.root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // 没有窗口令牌（页面未显示）时不弹说明，权限申请照常进行
        runCatching { window.showAtLocation(activity.window.decorView, Gravity.TOP, 0, 0) }
            .onSuccess { popup = window }
    }
}
