/*
 * Renders a white rounded card in one of three states, chosen from model.hasFollowBinding and
 * whether storeInfo.title is blank. The states are a plain notice, the bound store's title with
 * copyable address and phone rows, or an "unbound" row with a scan button. Scanning flows from the
 * button through a camera permission request to an activity launched for result, and the returned
 * "scan_result" string goes to ScanController.handleScan inside the host activity's
 * lifecycleScope. The host FragmentActivity is found by unwrapping the composition Context and is
 * shared by the launcher callback and the permission request; if none is found, both quietly do
 * nothing.
 */
package com.norvovia.components.mine

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.tooling.preview.Preview
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import permission.PermissionMessage
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.R
import com.norvovia.bean.MineStoreBindCardUiModel
import com.norvovia.bean.MineStoreInfoUiModel
import com.norvovia.controller.ScanController
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import kotlinx.coroutines.launch

/**
 * 门店绑定卡片：白底卡片 + 地图底衬 + 门店信息/扫码绑定。
 */
@Composable
fun MineStoreBindCardComponent(
    model: MineStoreBindCardUiModel,
    onBindSuccess: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // remember has no keys, so the lookup runs once and the result is kept across recompositions;
    // it is null when no FragmentActivity is in the context chain, which disables scanning below.
    val activity = remember { context.findFragmentActivity() }
    // Registered during composition so it exists before any launch; a result with no data Intent
    // or no "scan_result" extra, such as when the user backs out of the scanner, is ignored.
    val scanLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
        result.data?.getStringExtra("scan_result")?.let { content ->
            activity?.lifecycleScope?.launch {
                // Runs in the activity's lifecycleScope, so the scan handling is cancelled if the
                // activity is destroyed first; the scanned content is passed along with "1", the
                // id from LiveRoomsSwitchUtils.getZBId() and the activity.
                ScanController.handleScan(
                    content,
                    "1",
                    LiveRoomsSwitchUtils.getZBId(),
                    activity,
                    object : ScanResultCallback {
                        override fun onSuccess(data: Any?) {
                            // onBindSuccess defaults to an empty lambda, so a caller that omits it
                            // gets no reaction to a successful bind.
                            onBindSuccess.invoke()
                        }

                        override fun onError(code: Int, message: String?) {
                            // Example: code 402 with message null or "1" shows the fixed text,
                            // while code 402 with message "expired", or any other code, shows the
                            // message unchanged, which may itself be null.
                            val msg = if (code == 402 && (message == null ||  message == "1")) {
                                "该二维码已被使用，请前往商家绑定处重新绑定"
                            } else {
                                message
                            }
                            ToastUtil.m(msg)
                        }
                    }
                )
            }
        }
    }

    // The caller's modifier is applied first, so its constraints sit outside the card; clip comes
    // before background so the white fill takes the 12dp rounded shape.
    Box(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(color = Color.White)
                .border(
                    width = 2.dp,
                    color = Color.White,
                    shape = RoundedCornerShape(12.dp)
                ),
            contentAlignment = Alignment.TopStart
    ) {
        val store = model.storeInfo

        // 情况一：已关注代理但未绑定门店 - 显示：代理未绑定门店
        if (model.hasFollowBinding && store.title.isBlank()) {
            // Reached only when hasFollowBinding is true and the title is blank, as in the
            // follow-only preview; only the title is checked, so any address or phone on such a
            // store is not shown.
            Text(
                text = "代理未绑定门店",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 20.dp),
                color = Color(0xFF202124),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        } else {
            // 背景图：仅已关注代理且已绑定门店时显示
            if (model.hasFollowBinding) {
                // Declared before the Column, so the text draws on top of it at the card's
                // top-right corner; FillWidth keeps the image's aspect ratio at 172dp wide.
                Image(
                    painter = painterResource(id = R.drawable.ic_mine_store_map_bg),
                    contentDescription = null,
                    modifier = Modifier
                        .width(172.dp)
                        .align(Alignment.TopEnd)
                        .padding(top = 2.dp, end = 2.dp),
                    contentScale = ContentScale.FillWidth
                )
            }

            // With hasFollowBinding false this Column holds the unbound row, and no map image
            // appears.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 20.dp)
            ) {
                // 情况二：关注且已绑定 - 显示：门店名称、地址信息、联系电话
                if (model.hasFollowBinding) {
                    // The title here is known to be non-blank, because the blank-title case was
                    // taken by the first branch.
                    BoundStoreContent(model = model)
                } else {
                    // 情况三：未关注代理 - 显示：门店未绑定
                    UnboundStoreContent(onClick = {
                        requestCameraPermissionAndScan(
                            activity,
                            scanLauncher
                        )
                    })
                }
            }
        }
    }
}

/**
 * Lays out a one-line label on the left and a pill-shaped scan button on the right; onClick fires
 * only from the pill.
 */
@Composable
private fun UnboundStoreContent(onClick: () -> Unit) {

    Row (
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
    ) {

        // Together with the weighted Spacer below, this splits the width left over after the pill
        // equally, so the label gets at most half of it and ellipsizes on a single line.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.weight(1f)
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_mine_store_bind_store),
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
            Spacer(modifier = Modifier.width(6.5.dp))
            Text(
                text = "门店未绑定",
                color = Color(0xFF202124),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(modifier = Modifier.weight(1f))

        // Clip, background and border come before clickable so the ripple stays inside the 20dp
        // pill; padding comes after clickable, so the padded area is also tappable.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFFE5F0FF))
                .border(1.dp, Color(0xFFB2D2FF), RoundedCornerShape(20.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 6.dp)

        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_mine_store_bind_scan),
                contentDescription = null,
                modifier = Modifier.size(22.dp)
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "扫码绑定",
                color = Color(0xFF3389FF),
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Shows the title, then an address row and a phone row only for values that are present; each gap
 * sits inside its own let, so a missing row leaves no empty space.
 */
@Composable
private fun BoundStoreContent(model: MineStoreBindCardUiModel) {
    val store = model.storeInfo
    val context = LocalContext.current

    Text(
        text = store.title,
        color = Color(0xFF202124),
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )

    // Null or blank addresses are skipped, so the title-only preview renders just the title.
    store.address?.takeIf { it.isNotBlank() }?.let { address ->
        Spacer(modifier = Modifier.height(6.dp))
        StoreValueRow(
            text = address,
            actionLabel = "复制",
            onClick = { copyAddress(context, store) }
        )
    }

    // Same rule as the address, with a 4dp gap instead of 6dp.
    store.telephone?.takeIf { it.isNotBlank() }?.let { phone ->
        Spacer(modifier = Modifier.height(4.dp))
        StoreValueRow(
            text = phone,
            actionLabel = "复制",
            onClick = { copyTelephone(context, store) }
        )
    }
}

/**
 * Builds the value and its action label as one annotated string, so a long address wraps and the
 * label flows on after its last word.
 */
@Composable
private fun StoreValueRow(
    text: String,
    actionLabel: String,
    onClick: () -> Unit
) {
    val annotated = buildAnnotatedString {
        append(text)
        // Only the appended label, including its two leading spaces, is clickable; tapping the
        // value text itself does nothing.
        withLink(
            LinkAnnotation.Clickable(
                tag = "action",
                styles = TextLinkStyles(
                    style = SpanStyle(color = Color(0xFF006CFF))
                ),
                linkInteractionListener = { onClick() }
            )
        ) {
            append("  $actionLabel")
        }
    }
    // The semi-transparent color applies to the value text, and the link's SpanStyle color
    // overrides it for the label.
    Text(
        text = annotated,
        color = Color(0x99202124),
        fontSize = 13.sp,
        lineHeight = 18.sp,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * The four previews cover every branch: bound with both rows, bound with title only, unbound, and
 * followed with a blank title.
 */
@Preview(showBackground = true, backgroundColor = 0xFFF8F9FB, name = "已绑定门店（含地址和电话）")
@Composable
private fun StoreBindCardBoundPreview() {
    MineStoreBindCardComponent(
        model = MineStoreBindCardUiModel(
            hasFollowBinding = true,
            storeInfo = MineStoreInfoUiModel(
                title = "示例旗舰店（城东店）",
                telephone = "020-00000000",
                address = "示例省示例市示例区示例大道示例省示例市示例区示例大道示例省示例市示例区示例大道 100 号"
            )
        )
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFF8F9FB, name = "已绑定门店（仅标题）")
@Composable
private fun StoreBindCardBoundTitleOnlyPreview() {
    MineStoreBindCardComponent(
        model = MineStoreBindCardUiModel(
            hasFollowBinding = true,
            storeInfo = MineStoreInfoUiModel(title = "示例旗舰店")
        )
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFF8F9FB, name = "门店未绑定")
@Composable
private fun StoreBindCardUnboundPreview() {
    MineStoreBindCardComponent(
        model = MineStoreBindCardUiModel(hasFollowBinding = false)
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFF8F9FB, name = "已关注代理但未绑定门店")
@Composable
private fun StoreBindCardFollowOnlyPreview() {
    MineStoreBindCardComponent(
        model = MineStoreBindCardUiModel(
            hasFollowBinding = true,
            storeInfo = MineStoreInfoUiModel(title = "")
        )
    )
}

/**
 * Reads store.address again instead of taking the displayed string; the copyToClipboard guard
 * repeats the caller's blank check.
 */
private fun copyAddress(context: Context, store: MineStoreInfoUiModel) {
    context.copyToClipboard(
        label = "store_address",
        text = store.address,
        toastMessage = "地址复制成功，请打开地图软件进行导航"
    )
}

private fun copyTelephone(context: Context, store: MineStoreInfoUiModel) {
    context.copyToClipboard(
        label = "store_phone",
        text = store.telephone,
        toastMessage = "号码复制成功"
    )
}

private fun Context.copyToClipboard(
    label: String,
    text: String?,
    toastMessage: String
) {
    // A null or blank value returns before touching the clipboard, so no toast appears.
    if (text.isNullOrBlank()) {
        return
    }
    // If the service lookup does not yield a ClipboardManager, the copy is dropped silently,
    // without a toast.
    val manager = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    manager.setPrimaryClip(ClipData.newPlainText(label, text))
    // The toast is shown only after the clip has been set.
    com.vellevik.lib_base.utils.ToastUtil.m(toastMessage)
}

/**
 * Walks the baseContext chain; for example, a ContextThemeWrapper around the activity is unwrapped
 * in one step. The FragmentActivity check sits inside the loop because an activity is itself a
 * ContextWrapper, and reaching a non-wrapper base ends the loop with null.
 */
private fun Context.findFragmentActivity(): FragmentActivity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is FragmentActivity) {
            return current
        }
        current = current.baseContext
    }
    return null
}

private fun requestCameraPermissionAndScan(
    activity: FragmentActivity?,
    scanLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    // Without a host activity the scan button does nothing at all.
    if (activity == null) {
        return
    }
    // Asks for CAMERA only, passing a PermissionMessage built from the scan permission string as
    // the interceptor.
    XXPermissions.with(activity)
        .permission(Manifest.permission.CAMERA)
        .interceptor(PermissionMessage(R.string.base_web_scan_permission_request))
        .request(object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                // The scanner starts only when every requested permission was granted.
                if (!all) {
                    return
                }
                // The Intent comes from IntentUtils.startQRCodeScan, and its result returns to the
                // scanLauncher callback registered in MineStoreBindCardComponent.
                scanLauncher.launch(IntentUtils.startQRCodeScan(activity))
            }

            // A denial, permanent or not, gets no feedback from this callback.
            override fun onDenied(
                permissions: MutableList<String>,
                never: Boolean
            ) {
            }
        })
}
