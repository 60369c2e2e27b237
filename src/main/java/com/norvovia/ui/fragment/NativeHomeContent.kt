/*
 * HomeMainContent and HomeOverlayContent draw from values their caller passes in, and report every
 * tap through callbacks. The only state they keep is the agent id typed into the binding popup.
 * Colour strings from the server pass through ColorUtils.parseColor, with a fallback colour for
 * each. The caller also owns the refresh flag and the list scroll state. resolveOssPngBean picks
 * the floating picture template out of the UI state.
 */
package com.norvovia.ui.fragment

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.norvovia.bean.DataBean
import com.norvovia.bean.FollowInfoBean
import com.norvovia.bean.GeneralizeruleBean
import com.norvovia.bean.InuseTemplateBean
import com.norvovia.bean.LiveRoomInfoBean
import com.norvovia.bean.SiteInfoModuleBean
import com.norvovia.bean.TempJsonBean
import com.norvovia.components.LocalHomeIsVisible
import com.norvovia.utils.ColorUtils
import com.norvovia.viewmodel.LiveInfoUiState

/*
 * The native home page's content: the templates of the room's in-use home template under its top
 * bar and pull-to-refresh, the layers above them (agent binding, floating entries) and the
 * placeholder shown until the content is ready.
 */

private val PageBackground = Color(0xFFF8F9FA)
/**
 * Title and body text colour for cards, layers and buttons. TextMinor is used for secondary lines
 * such as the version footer and store details.
 */
private val TextMain = Color(0xFF1F2329)
private val TextMinor = Color(0xFF8A9099)

/**
 * The template shown as the floating picture layer: the type "9" template.
 */
fun resolveOssPngBean(state: LiveInfoUiState): TempJsonBean? = state.tempJsonList.find { it.type == "9" }

/**
 * Drawing order, from bottom to top: the background colour, the optional background image, the
 * column of top bar and refreshable list, and the quick action pill at the bottom end. In the pill
 * the first 16dp padding is a margin outside the clickable area, and the last padding sits inside
 * it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeMainContent(
    templateJsonBeanList: List<TempJsonBean>,
    ossPngBean: TempJsonBean?,
    anInUseTemplateJsonBean: InuseTemplateBean?,
    siteInfo: SiteInfoModuleBean?,
    themeColor: String?,
    versionName: String?,
    isFollowed: Boolean,
    isRefreshing: Boolean,
    pullToRefreshState: PullToRefreshState,
    preloadStates: LazyListState,
    primaryColor: Color,
    followInfo: FollowInfoBean?,
    isFollowInfoReady: Boolean,
    storeIsProtected: Boolean,
    zbid: String?,
    pageBgType: Int,
    pageBgColor: String,
    pageBgImage: String,
    pageBgShowType: Int,
    onRefreshClick: () -> Unit,
    onQuickActionClick: () -> Unit,
    onScanClick: () -> Unit,
    onShopSwitchClick: () -> Unit,
    onSoftwareSettingsClick: () -> Unit,
    onAgentListClick: () -> Unit,
    onTemplateItemClick: (Int) -> Unit,
    generalizeRule: GeneralizeruleBean?,
) {
    // The theme colour string becomes the accent, falling back to primaryColor. The accent colours
    // the top bar actions, the follow state, the points items and the quick action.
    val accent = ColorUtils.parseColor(themeColor, primaryColor)
    // Page background: an image (type 1) over the colour, else the colour alone.
    val background = ColorUtils.parseColor(pageBgColor, PageBackground)
    // The colour fills the whole page, so it still shows below the point where a background image
    // ends.
    Box(modifier = Modifier.fillMaxSize().background(background)) {
        // With type 1 and a blank url, only the colour is drawn. A show type of 1 stretches the
        // image to its bounds; any other value scales it to the page width.
        if (pageBgType == 1 && pageBgImage.isNotBlank()) {
            AsyncImage(
                model = pageBgImage,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = if (pageBgShowType == 1) ContentScale.FillBounds else ContentScale.FillWidth,
            )
        }
        Column(modifier = Modifier.fillMaxSize()) {
            HomeTopBar(
                title = anInUseTemplateJsonBean?.title.orEmpty(),
                accent = accent,
                onScanClick = onScanClick,
                onShopSwitchClick = onShopSwitchClick,
                onSoftwareSettingsClick = onSoftwareSettingsClick,
            )
            // The caller owns isRefreshing. The indicator stays until the caller turns it back to
            // false after onRefreshClick.
            PullToRefreshBox(
                isRefreshing = isRefreshing,
                onRefresh = onRefreshClick,
                state = pullToRefreshState,
                modifier = Modifier.fillMaxSize(),
            ) {
                // preloadStates comes from the caller, so the scroll position outlives this
                // composable.
                LazyColumn(state = preloadStates, modifier = Modifier.fillMaxSize()) {
                    // The follow card heads the list only once the follow info is marked ready and
                    // is non-null.
                    if (isFollowInfoReady && followInfo != null) {
                        item(key = "follow") {
                            FollowCard(followInfo, isFollowed, storeIsProtected, accent, onAgentListClick)
                        }
                    }
                    // The key is guid, then id, then the hash code as text. LazyColumn needs keys
                    // that are unique within the list, including the fixed "follow" and "footer"
                    // keys.
                    items(templateJsonBeanList, key = { it.guid ?: it.id ?: it.hashCode().toString() }) { template ->
                        TemplateSection(template, accent, onTemplateItemClick)
                    }
                    // The footer shows versionName with a "v" prefix, or empty text when
                    // versionName is null.
                    item(key = "footer") {
                        Text(
                            text = versionName?.let { "v$it" }.orEmpty(),
                            color = TextMinor,
                            fontSize = 11.sp,
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                        )
                    }
                }
            }
        }
        // The quick action floats at the bottom end of the page.
        Text(
            text = "快捷入口",
            color = Color.White,
            fontSize = 12.sp,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp)
                .background(accent, RoundedCornerShape(16.dp))
                .clickable(onClick = onQuickActionClick)
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}

@Composable
private fun HomeTopBar(
    title: String,
    accent: Color,
    onScanClick: () -> Unit,
    onShopSwitchClick: () -> Unit,
    onSoftwareSettingsClick: () -> Unit,
) {
    // The bar has a fixed height of 48dp, which HomePlaceholder's top block also uses.
    Row(
        modifier = Modifier.fillMaxWidth().height(48.dp).background(Color.White).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Weight 1f gives the title all remaining width, which pushes the three actions to the
        // end.
        Text(title, color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        TopBarAction("扫一扫", accent, onScanClick)
        TopBarAction("切换", accent, onShopSwitchClick)
        TopBarAction("设置", accent, onSoftwareSettingsClick)
    }
}

@Composable
private fun TopBarAction(label: String, accent: Color, onClick: () -> Unit) {
    // Because clickable comes before padding, the 4dp padding is part of the touch area.
    Text(label, color = accent, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onClick).padding(4.dp))
}

@Composable
private fun FollowCard(
    followInfo: FollowInfoBean,
    isFollowed: Boolean,
    storeIsProtected: Boolean,
    accent: Color,
    onAgentListClick: () -> Unit,
) {
    // The first padding is the margin around the card. The clickable covers the whole white card,
    // so a tap anywhere on it opens the agent list.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .background(Color.White, RoundedCornerShape(8.dp))
            .clickable(onClick = onAgentListClick)
            .padding(12.dp),
    ) {
        // The name is agentName, then followStoreName, then empty text.
        Text(followInfo.agentName ?: followInfo.followStoreName.orEmpty(), color = TextMain, fontSize = 15.sp)
        val store = followInfo.storeInfo
        // Store details are hidden when the store is protected. Null parts are skipped and the
        // rest joined by two spaces: title "A", address null, telephone "123" gives "A  123".
        if (!storeIsProtected && store != null) {
            Text(listOfNotNull(store.title, store.address, store.telephone).joinToString("  "), color = TextMinor, fontSize = 12.sp)
        }
        Text(if (isFollowed) "已关注" else "未关注", color = accent, fontSize = 12.sp)
    }
}

@Composable
private fun TemplateSection(template: TempJsonBean, accent: Color, onTemplateItemClick: (Int) -> Unit) {
    val data = template.data
    // The section title is data.title if present, else the template name. A blank or null result
    // draws no heading.
    val title = data?.title ?: template.name
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(Color.White, RoundedCornerShape(8.dp))
            .padding(12.dp),
    ) {
        if (!title.isNullOrBlank()) {
            Text(title, color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        // Each topic adds one line. A topic with a null title still adds an empty line.
        data?.topicList?.forEach { topic ->
            Text(topic.title.orEmpty(), color = TextMain, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        }
        // Items of the points mall ("51") open the product by id.
        if (template.type == "51") {
            // Ids that are not numbers are dropped: ["12", "x", "7"] gives rows 12 and 7. Tapping
            // a row passes its id to onTemplateItemClick.
            data?.itemIds?.mapNotNull { it.toIntOrNull() }?.forEach { id ->
                Text(
                    "积分商品 $id",
                    color = accent,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp).clickable { onTemplateItemClick(id) },
                )
            }
        }
    }
}

/**
 * Draws nothing until isContentReady. The floating entries show whenever their template is
 * present. The three layers can show together, and a layer declared later draws over an earlier
 * one.
 */
@Composable
fun HomeOverlayContent(
    isContentReady: Boolean,
    isFollowInfoReady: Boolean,
    showAgentBindView: Boolean,
    isBindingAgentById: Boolean,
    agentBindViewData: DataBean?,
    showBindActionSheet: Boolean,
    showBindAgentIdPopup: Boolean,
    onScan: (String) -> Unit,
    onLiveRoomSwitch: () -> Unit,
    onMessageBoard: () -> Unit,
    onSettings: () -> Unit,
    onSwitchAgent: () -> Unit,
    onBindAccount: (String) -> Unit,
    onOpenImBind: () -> Unit,
    categoryBean: TempJsonBean?,
    messageBoardBeanList: TempJsonBean?,
    ossPngBean: TempJsonBean?,
    memberPopupShowRequestVersion: Int,
    resumeCount: Int,
    followInfo: FollowInfoBean?,
    siteInfo: SiteInfoModuleBean?,
    liveRoomInfo: LiveRoomInfoBean?,
    zbid: String?,
) {
    if (!isContentReady) return
    // The composition local read here gates only the agent binding layer. The other two layers and
    // the floating entries ignore it.
    val visible = LocalHomeIsVisible.current
    Box(modifier = Modifier.fillMaxSize()) {
        // Floating entries of the category ("5") and message board ("31") templates.
        Column(modifier = Modifier.align(Alignment.CenterEnd).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The category entry's label falls back to a default text, and tapping it calls
            // onSettings.
            categoryBean?.let { FloatingEntry(it.name ?: "分类", onSettings) }
            messageBoardBeanList?.let { FloatingEntry(it.name ?: "留言板", onMessageBoard) }
        }
        // The agent binding layer: scan the agent's code, or bind by agent id.
        if (visible && isFollowInfoReady && showAgentBindView) {
            // Closing this layer, by the scrim or by the close button, calls onLiveRoomSwitch.
            LayerCard(title = agentBindViewData?.title ?: "绑定专属顾问", onClose = onLiveRoomSwitch) {
                // Scan binding passes "1" to onScan in both the binding layer and the action
                // sheet.
                LayerButton("扫码绑定") { onScan("1") }
                LayerButton("其他绑定方式", onSwitchAgent)
            }
        }
        if (showBindActionSheet) {
            LayerCard(title = "选择绑定方式", onClose = onSwitchAgent) {
                LayerButton("扫码绑定") { onScan("1") }
                LayerButton("输入顾问ID绑定", onOpenImBind)
            }
        }
        if (showBindAgentIdPopup) {
            // agentId is remembered inside the if. When the popup leaves composition its text is
            // dropped, so reopening the popup starts empty.
            var agentId by remember { mutableStateOf("") }
            LayerCard(title = "输入顾问ID", onClose = onOpenImBind) {
                // The value is trimmed on every change, so leading and trailing spaces never stay
                // in the field.
                OutlinedTextField(value = agentId, onValueChange = { agentId = it.trim() }, singleLine = true)
                LayerButton(if (isBindingAgentById) "绑定中..." else "绑定") {
                    // A tap with an empty id, or while a bind is in progress, is ignored. This
                    // prevents a second request during one bind.
                    if (agentId.isNotEmpty() && !isBindingAgentById) onBindAccount(agentId)
                }
            }
        }
    }
}

@Composable
private fun FloatingEntry(label: String, onClick: () -> Unit) {
    Text(
        label,
        color = Color.White,
        fontSize = 12.sp,
        modifier = Modifier
            .background(Color(0xCC1F2329), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

@Composable
private fun LayerCard(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // The dimmed scrim fills the screen, and tapping it calls onClose.
    Box(modifier = Modifier.fillMaxSize().background(Color(0x99000000)).clickable(onClick = onClose)) {
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                .clickable(enabled = false) {}
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            content()
            // Every layer gets a close button after its content, calling the same onClose as the
            // scrim.
            LayerButton("关闭", onClose)
        }
    }
}

@Composable
private fun LayerButton(label: String, onClick: () -> Unit) {
    // Button rows fill the width. The padding sits inside the clickable, so the whole grey row
    // responds to taps.
    Text(
        label,
        color = TextMain,
        fontSize = 15.sp,
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF2F3F5), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
    )
}

/**
 * Covers the page until its content is ready: empty blocks in the page's colours.
 */
@Composable
fun HomePlaceholder(themeColor: String?) {
    // Until the theme colour can be parsed, a fixed blue is used as the accent.
    val accent = ColorUtils.parseColor(themeColor, Color(0xFF006CFF))
    Column(modifier = Modifier.fillMaxSize().background(PageBackground)) {
        Spacer(modifier = Modifier.fillMaxWidth().height(48.dp).background(Color.White))
        // Four 96dp blocks stand in for the template cards. Each shows a short bar in the accent
        // at 20% alpha.
        repeat(4) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp)
                    .height(96.dp)
                    .background(Color.White, RoundedCornerShape(8.dp)),
            ) {
                Box(modifier = Modifier.padding(12.dp).size(48.dp, 12.dp).background(accent.copy(alpha = 0.2f)))
            }
        }
    }
}
