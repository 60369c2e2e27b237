/*
 * Draws the 50 dp top bar of the mine page: optional back and home icons on the left, a bold
 * title, and on the right an optional scan button, a live-room switch icon and a settings icon.
 * Clicks go to the private helpers below. The scan and live-switch paths both need the host
 * FragmentActivity, which is looked up once from the composition context and may be null, in which
 * case those clicks do nothing. Scanning runs in order: the camera permission request, then the
 * scanner launched through an activity-result launcher, then onScanResult hands the returned text
 * to ScanController in the activity's lifecycle coroutine scope.
 */
package com.norvovia.components.mine

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import permission.PermissionMessage
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.controller.ScanController
import com.norvovia.ui.home.ShopLiveSwitchActivity
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import kotlinx.coroutines.launch

/**
 * 我的页顶部工具栏组件
 *
 * 左侧返回按钮、右侧扫码可通过属性隐藏。
 */
@Composable
fun MineTopBarComponent(
    title: String? = null,
    showBack: Boolean = false,
    showHome: Boolean = false,
    showScan: Boolean = true,
    showLiveSwitch: Boolean = true,
    showSettings: Boolean = true,
    onBackClick: () -> Unit = {},
    onHomeClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered without a key, so the walk up the ContextWrapper chain runs once per entry into
    // the composition. It is null when no FragmentActivity wraps the context.
    val activity = remember { context.findFragmentActivity() }

    // Registered during composition, as the activity-result API requires, so the callback survives
    // recomposition. The result goes to onScanResult together with the activity captured above.
    val scanLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onScanResult(activity, it)
        }

    // Starts the live-switch screen through the activity-result API, and whatever that screen
    // returns goes to onIgnoredResult.
    val ignoredLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onIgnoredResult(it)
        }

    // Read from VzanSPUtils once and kept in remembered state. The live-switch icon is shown only
    // while this is false and showLiveSwitch is true. Nothing here writes it again, so a change to
    // the stored value appears only after the bar re-enters composition.
    var liveSwitchVisible by remember { mutableStateOf(VzanSPUtils.isAuditVersion) }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(Color(0xFFF8F9FB)),
    ) {
        // ========== 左侧区域：返回/首页 ==========
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back and home sit side by side in one row, 8 dp from the start edge. With both flags
            // false the row is empty.
            if (showBack) {
                Image(
                    painter = painterResource(R.mipmap.icon_h5_back),
                    contentDescription = "返回",
                    modifier = Modifier
                        .size(24.dp, 36.dp)
                        .padding(horizontal = 5.dp)
                        .clickable(role = Role.Button, onClick = onBackClick),
                    contentScale = ContentScale.Fit,
                )
            }
            if (showHome) {
                Image(
                    painter = painterResource(R.mipmap.icon_h5_home),
                    contentDescription = "首页",
                    modifier = Modifier
                        .size(24.dp, 36.dp)
                        .clickable(role = Role.Button, onClick = onHomeClick),
                    contentScale = ContentScale.Fit,
                )
            }
        }

        // ========== 右侧区域：扫码、直播切换、设置 ==========
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 扫码按钮
            if (showScan) {
                // Clip comes before clickable, so the ripple stays inside the 10 dp corners. The
                // padding comes after clickable, so the whole pill, including its 10 dp side
                // insets, is the touch target.
                Box(
                    modifier = Modifier
                        .height(32.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .border(1.dp, Color(0xFF202124), RoundedCornerShape(10.dp))
                        .clickable(role = Role.Button) { requestCameraPermissionAndScan(activity, scanLauncher) }
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.scan),
                        color = Color(0xFF202124),
                        fontSize = 14.sp
                    )
                }
                // The trailing 8 dp gap is emitted only together with its button, so a hidden item
                // leaves no stray spacing.
                Spacer(modifier = Modifier.width(8.dp))
            }

            // 直播间切换按钮
            if (showLiveSwitch && !liveSwitchVisible) {
                Image(
                    painter = painterResource(R.mipmap.icon_h5_switch_live),
                    contentDescription = "切换直播间",
                    modifier = Modifier
                        .size(24.dp, 36.dp)
                        .clickable(role = Role.Button) { launchLiveSwitch(activity, ignoredLauncher) },
                    contentScale = ContentScale.Fit,
                )
                Spacer(modifier = Modifier.width(8.dp))
            }

            // 设置按钮
            if (showSettings) {
                Image(
                    painter = painterResource(R.mipmap.icon_h5_settings),
                    contentDescription = "设置",
                    modifier = Modifier
                        .size(24.dp, 36.dp)
                        .clickable(role = Role.Button) { openSettings(context) },
                    contentScale = ContentScale.Fit,
                )
            }
        }

        // ========== 标题 ==========
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null title shows as empty text. A longer title is cut to its first 15 Char values,
            // so a 20-character title shows only characters 1 to 15. maxLines = 1 keeps it on a
            // single line.
            Text(
                text = title?.take(15) ?: "",
                color = Color.Black,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

// 沿 ContextWrapper 链向上查找宿主 FragmentActivity
private fun Context.findFragmentActivity(): FragmentActivity? {
    var current: Context = this
    // Each wrapper is checked and then unwrapped through baseContext. The loop stops at the first
    // context that is not a ContextWrapper, and then null is returned.
    while (current is ContextWrapper) {
        if (current is FragmentActivity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Uses the plain composition context, so unlike scan and live switch this works even when no
 * FragmentActivity was found.
 */
private fun openSettings(context: Context) {
    IntentUtils.startSoftwareSettingsActivity(context)
}

private fun onScanResult(
    activity: FragmentActivity?,
    result: androidx.activity.result.ActivityResult,
) {
    // A cancelled scan, one without result data, or one without a "scan_result" string extra ends
    // here silently.
    val data = result.data ?: return
    val scanResult = data.getStringExtra("scan_result") ?: return
    // The coroutine belongs to the activity's lifecycle scope, so it is cancelled if the activity
    // is destroyed. With a null activity nothing runs and the scanned text is dropped. getZBId is
    // read when the result is handled, not when the scanner was opened.
    activity?.lifecycleScope?.launch {
        val zbId = LiveRoomsSwitchUtils.getZBId()
        ScanController.handleScan(
            scanResult,
            "1",
            zbId,
            activity,
        )
    }
}

/**
 * Receives the live-switch screen's result and takes no action on it.
 */
private fun onIgnoredResult(
    @Suppress("UNUSED_PARAMETER") result: androidx.activity.result.ActivityResult,
) {
}

private fun requestCameraPermissionAndScan(
    activity: FragmentActivity?,
    launcher: ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
) {
    val perms = arrayOf(Manifest.permission.CAMERA)
    // Without a host activity no permission is requested and the scanner never opens.
    if (activity == null) return
    XXPermissions.with(activity)
        .permission(*perms)
        .interceptor(PermissionMessage(R.string.base_web_scan_permission_request))
        .request(object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                // The scanner opens only when every requested permission is granted, which here
                // means the single CAMERA permission. Denial goes to onDenied, which opens
                // nothing.
                if (!allGranted) return
                launcher.launch(IntentUtils.startQRCodeScan(activity))
            }

            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
            }

        })
}

private fun launchLiveSwitch(
    activity: FragmentActivity?,
    launcher: ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
) {
    // With no host activity the live-switch screen cannot be built, so the click is ignored.
    if (activity == null) return
    val intent = ShopLiveSwitchActivity.createIntent(activity)
    launcher.launch(intent)
}

/**
 * Renders the bar with all defaults: an empty title, back and home hidden, scan and settings
 * shown, and the live-switch icon depending on the stored flag.
 */
@Preview(name = "MineTopBarComponent Preview", showBackground = true)
@Composable
private fun MineTopBarComponentPreview() {
    MaterialTheme {
        MineTopBarComponent()
    }
}
