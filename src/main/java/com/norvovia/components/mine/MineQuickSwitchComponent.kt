/*
 * Draws a row of live-room cards that scrolls sideways, with a fixed "view all" button laid over
 * its right edge, and provides suspend collectors that keep the row's state up to date. The caller
 * holds MutableState values for the room list, the current room id and the expanded flag.
 * syncRooms fills the list from the view model's recent-rooms flow, and syncSelectedId copies the
 * id of the room that LiveRoomsSwitchUtils reports. Tapping a card starts a switch on the given
 * coroutine scope and shows a toast if it fails. The button opens the full room-switch screen
 * through the caller's result launcher.
 */
package com.norvovia.components.mine

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.vellevik.lib_base.bean.LiveItemBean
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.ui.home.ShopLiveSwitchActivity
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.viewmodel.ShopLiveSwitchViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/** 最多展示几个直播间 */
private const val maxVisibleRooms = 10

/** 直播间快捷切换组件 */
@Composable
fun MineQuickSwitchComponent(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {}

/** 卡片内容：直播间列表 + 固定在右侧的「查看全部」按钮 */
@Composable
fun AnimatedVisibilityScope.mineQuickSwitchContent(
    rooms: List<LiveItemBean>,
    activity: FragmentActivity?,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    viewModelScope: CoroutineScope,
    currentLiveId: String,
    onClick: () -> Unit = {}

){
    // The scrolling row and the button overlay share this 72dp Box, so the button stays in place
    // while cards scroll beneath it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
    ) {
        // 左侧：可横向滚动的房间列表
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = 10.dp, end = 8.dp)
                .align(Alignment.CenterStart),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Cards appear in list order. When the list comes from syncRooms, it holds at most
            // maxVisibleRooms entries.
            rooms.forEach { bean ->
                val isCurrent = bean.id == currentLiveId
                // The click is routed through onRoomClick on viewModelScope, so the switch
                // coroutine belongs to that scope, not to this composition.
                LiveRoomQuickItem(bean = bean, isCurrent = isCurrent) { onRoomClick(viewModelScope, it) }
            }
            // 列表右侧留出预留宽度，避免滚动到底时被固定按钮遮挡
            SpacerWidth(48.dp)
        }
        // 固定在右侧、贴边的渐变「查看全部」按钮，不随列表滚动
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(88.dp)
                .height(72.dp)
        ) {

            // The fill fades from transparent to opaque, left to right, so cards scrolling under
            // the button fade out instead of being cut off sharply.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxWidth()
                    .height(56.dp)
                    .background(
                        Brush.horizontalGradient(
                            colors = listOf(
                                Color(0x00FFF9F3),
                                Color(0xD9FFF9F3),
                                Color(0xFFFFF9F3)
                            )
                        )
                    )
            )
            // This 50x70dp tap target sits 8dp in from the right edge. It is declared after the
            // gradient, so it is drawn on top and receives the taps.
            Box(
                modifier = Modifier
                    .width(50.dp)
                    .height(70.dp)
                    .align(Alignment.CenterEnd)
                    .offset(x = (-8).dp)
                    .clickable { openShopSwitch(activity, onClick, launcher) },
                contentAlignment = Alignment.Center
            ) {
                // A newline after each character makes the label read vertically inside the narrow
                // box.
                Text(
                    text = "查\n看\n全\n部",
                    fontSize = 12.sp,
                    color = Color(0xFF202124),
                    textAlign = TextAlign.Center,
                    lineHeight = 15.sp
                )
            }
        }
    }
}

/** 直播间快捷项：头像(列表logoImg) + 名称 + ID，非当前房间可点击，当前房间不可点 */
@Composable
private fun LiveRoomQuickItem(
    bean: LiveItemBean,
    isCurrent: Boolean,
    onClick: (LiveItemBean) -> Unit
) {
    // A green border marks the current room, and every other card gets the neutral border.
    val borderColor =  if (isCurrent) Color(0xFF4CAF50) else Color(0xFFF1E8DF)
    val textColor = Color(0xFF202124)
    val idColor = Color(0xFF919499)
    // The current room and cards with a null or empty id cannot be clicked, so no switch is
    // requested for them. switchToLiveRoom also drops blank ids.
    val canClick = !isCurrent && !bean.id.isNullOrEmpty()
    Box(
        modifier = Modifier
            .width(136.dp)
            .height(56.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .border(width = 1.dp, color = borderColor, shape = RoundedCornerShape(10.dp))
            .clickable(enabled = canClick) { onClick(bean) }
    ) {
        Row(
            modifier = Modifier
                .matchParentSize()
                .padding(start = 8.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Coil loads logoImg asynchronously with a crossfade and crops it into a 40dp rounded
            // square. The room name serves as the content description.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(bean.logoImg)
                    .crossfade(true)
                    .build(),
                contentDescription = bean.name,
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            // weight(1f) gives the text column whatever width the image leaves, so long names get
            // an ellipsis instead of widening the card.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp)
            ) {
                Text(
                    text = bean.name ?: "",
                    fontSize = 13.sp,
                    color = textColor,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // When the id is null or empty, the ID line is left out and only the name shows.
                if (!bean.id.isNullOrEmpty()) {
                    Text(
                        text = "ID" + bean.id,
                        fontSize = 11.sp,
                        color = idColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/** 同步房间列表：数据源为 recentRoomsFlow，首次拿到数据时设置默认展开状态 */
suspend fun syncRooms(
    shopViewModel: ShopLiveSwitchViewModel,
    rooms: MutableState<List<LiveItemBean>>,
    hasSetInitialExpand: MutableState<Boolean>,
    isExpanded: MutableState<Boolean>
) {
    // This suspends for as long as the flow keeps emitting, so the caller must run it in a
    // coroutine tied to the screen. collectLatest cancels an unfinished block when a newer list
    // arrives.
    shopViewModel.recentRoomsFlow
            .collectLatest { list ->
                val items = list ?: emptyList()
                // A null or empty emission clears the list but leaves the expand flag alone, so
                // only the first non-empty list sets the default.
                if (items.isNotEmpty()) {
                    // 只展示前 maxVisibleRooms 个
                    rooms.value = items.take(maxVisibleRooms)
                    // The default is applied once, and later emissions never overwrite it. For
                    // example, a first list of 3 rooms sets isExpanded to true, and a later list
                    // of 1 room leaves it true.
                    if (!hasSetInitialExpand.value) {
                        // 首次拿到数据：列表长度 > 1 时默认展开，= 1 时默认收起
                        isExpanded.value = items.size > 1
                        hasSetInitialExpand.value = true
                    }
                } else {
                    rooms.value = emptyList()
                }
            }
}

/** 始终跟踪当前直播间 id，用于列表中标记当前项且不可点击 */
suspend fun syncSelectedId(selectedId: MutableState<String>) {
    // Each room-info emission is reduced to its shop-switch id. When the info or the id is null,
    // the fallback is used instead.
    LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect { mainLiveRoomInfo ->
        selectedId.value = mainLiveRoomInfo?.mShopSwitch?.id ?: ""
    }
}

/** 启动直播间列表同步 */
suspend fun startRoomListSync(shopViewModel: ShopLiveSwitchViewModel) {
    // This only delegates to the view model, which decides what sync runs and when it returns.
    shopViewModel.startLiveRoomListSync()
}

private fun onRoomClick(scope: CoroutineScope, bean: LiveItemBean) {
    // A null id is passed on as a blank string, which switchToLiveRoom ignores.
    switchToLiveRoom(scope, bean.id ?: "")
}

private fun switchToLiveRoom(scope: CoroutineScope, id: String) {
    if (id.isBlank()) return
    // The switch runs asynchronously, so the click handler returns at once.
    scope.launch {
        // CancellationException is caught before Exception, so cancellation is swallowed silently
        // and never reported as a failed switch.
        try {
            val info = LiveRoomsSwitchUtils.doSwitch(id)
            // If the scope was cancelled while doSwitch was running, no toast is shown.
            if (!isActive) return@launch
            // A null result from doSwitch counts as a failed switch.
            if (info == null) {
                ToastUtil.m("切换直播间失败，请稍后重试")
            }
        } catch (e: CancellationException) {
            // 页面切走、协程取消，忽略
        } catch (e: Exception) {
            // Any other exception from doSwitch shows the same message as a null result.
            ToastUtil.m("切换直播间失败，请稍后重试")
        }
    }
}

/** 打开直播间切换(全部直播间) Activity，点击查看全部 */
private fun openShopSwitch(
    activity: FragmentActivity?,
    onClick: () -> Unit,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    // When there is no activity, the switch screen is not launched, but onClick still runs below.
    activity?.let { act ->
        launcher.launch(ShopLiveSwitchActivity.createIntent(act))
    }
    onClick()
}

/** 处理 ShopLiveSwitchActivity 返回结果 */
private fun onShopSwitchResult(selectedId: MutableState<String>, result: ActivityResult) {
    // Only an OK result updates the id. It reads the flow's current value directly rather than
    // waiting for the next emission collected by syncSelectedId.
    if (result.resultCode == Activity.RESULT_OK) {
        selectedId.value = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value?.mShopSwitch?.id ?: ""
    }
}

/** 从 Compose 上下文获取 FragmentActivity */
private fun Context.findFragmentActivity(): FragmentActivity? {
    // Walks the ContextWrapper chain through baseContext until it finds a FragmentActivity. It
    // returns null once it reaches a context that is not a wrapper.
    var ctx: Context? = this
    while (ctx is ContextWrapper) {
        if (ctx is FragmentActivity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/** 占位用宽度 */
@Composable
private fun SpacerWidth(width: Dp) {
    // Fixed-width blank space. The list uses it as right-hand padding so its last card can scroll
    // clear of the overlay button.
    Spacer(modifier = Modifier.width(width))
}
