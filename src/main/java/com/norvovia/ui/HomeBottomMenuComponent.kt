/*
 * Drives the home screen's bottom menu bar in two halves that share this object's fields. bind()
 * collects the screen's state flows inside the menu ComposeView and renders either a loading,
 * empty or error placeholder, or a row of menu items in one of three layouts chosen by a
 * basic-type string. Icons for remote menus go through toFontSource, which resolves them to a
 * network image, one of three icon fonts, a default web-font glyph or nothing. On the view side,
 * applyBasicType and setHidden update bottomOffset, darkMode and hidden, then call
 * updateVisibility before updateBottomMargin, because the margin reads the visibility just set and
 * reports the resulting overlap to onOverlapChanged.
 */
package com.norvovia.ui

import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.isVisible
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.vellevik.lib_base.base.HomeService
import com.vellevik.lib_res.R
import com.norvovia.bean.LocalMainBottomMenu
import com.norvovia.bean.MainBottomMenu
import com.norvovia.bean.RemoteMainBottomMenu
import com.norvovia.controller.PopupContent
import com.norvovia.controller.PopupState2
import com.norvovia.utils.ColorUtils
import com.norvovia.databinding.ActivityHomeBinding
import iconfont.AppIconFont
import iconfont.RemixIconFont
import iconfont.WebIconFont
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/**
 * 类功能描述：处理底部菜单栏UI
 */
class HomeBottomMenuComponent(
    private val activity: ComponentActivity,
    private val binding: ActivityHomeBinding,
    private val onOverlapChanged: (Int) -> Unit
) {
    /**
     * Pixels by which the taller center-highlight bar overlaps the page content, set only in
     * applyBasicType; for example a 318 px bar with a 207 px dp_69 value gives 111, and every
     * other type gives 0.
     */
    private var bottomOffset: Int = 0
    /**
     * Null until the first applyBasicType call, so that call always applies the content background
     * and system bar styling; later calls re-apply them only when the short-play theme flips.
     * updateVisibility treats null as not dark.
     */
    private var darkMode: Boolean? = null
    /**
     * Set only through setHidden; when true the menu and bottom line are hidden and
     * getVisibleOffset returns 0.
     */
    private var hidden = false

    /**
     * Installs the Compose content once; every later change arrives through the flows, and the
     * callbacks are invoked from composition, drawing or clicks rather than returned values.
     */
    fun bind(
        menus: StateFlow<List<MainBottomMenu>>,
        themeColor: StateFlow<Color>,
        selectedMenu: StateFlow<MainBottomMenu?>,
        contentState: StateFlow<ContentState>,
        bottomBasicType: StateFlow<String>,
        actionPopup: StateFlow<PopupState2>,
        onDraw: (ContentState, List<MainBottomMenu>) -> Unit,
        onLoadTimedOut: () -> Unit,
        onMenuClick: (MainBottomMenu) -> Unit,
        onDismissAction: () -> Unit
    ) {
        binding.composeViewMenu.apply {
            // Composition is disposed when the view tree's lifecycle owner is destroyed, not when
            // the view detaches, so the collectors below live as long as the host lifecycle.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // Each flow is collected only while the lifecycle is at least STARTED; any new
                // value recomposes this block with the latest snapshot of all six states.
                val currentMenus = menus.collectAsStateWithLifecycle().value
                val currentThemeColor = themeColor.collectAsStateWithLifecycle().value
                val currentSelected = selectedMenu.collectAsStateWithLifecycle().value
                val currentContentState = contentState.collectAsStateWithLifecycle().value
                val currentBottomBasicType = bottomBasicType.collectAsStateWithLifecycle().value
                val currentPopup = actionPopup.collectAsStateWithLifecycle().value
                // Keyed on emptiness rather than the list itself, so a change in menu contents
                // doesn't restart the timer. Any change of state or emptiness cancels the pending
                // delay. onLoadTimedOut fires only after 15 s spent continuously in Loading or
                // Error with no menus.
                LaunchedEffect(currentContentState, currentMenus.isEmpty()) {
                    // Ready with an empty list never times out, because that case shows the empty
                    // text instead.
                    if (currentContentState != ContentState.Ready && currentMenus.isEmpty()) {
                        delay(15_000)
                        onLoadTimedOut()
                    }
                }

                BottomMenu(
                    menus = currentMenus,
                    bottomBasicType = currentBottomBasicType,
                    themeColor = currentThemeColor,
                    selectedMenu = currentSelected,
                    contentState = currentContentState,
                    onDraw = { onDraw(currentContentState, currentMenus) },
                    onMenuClick = onMenuClick
                )
                // Emitted after the menu in the same content, so it draws on top of it; dismissal
                // is delegated unchanged to onDismissAction.
                PopupContent(currentPopup, onDismissAction)
            }
        }
    }

    /**
     * Load state of the menu list: Loading shows a spinner, Error a failure text, and Ready with
     * no menus an empty text; each value carries a path string.
     */
    enum class ContentState(val path: String) {
        Loading("loading"),
        Ready("snapshot"),
        Error("error")
    }

    /**
     * Result of toFontSource; MenuIcon picks both the renderer and the circle background from the
     * case, and Empty renders nothing.
     */
    sealed interface FontSource {
        data class WebFont(val name: String) : FontSource
        data class AppFont(val name: String) : FontSource
        data class Network(val url: String) : FontSource
        data class RemixFont(val name: String) : FontSource

        data object Empty : FontSource
    }


    /**
     * A clickable with no indication, so taps give no ripple; the interaction source is remembered
     * per call site so it survives recomposition.
     */
    @Composable
    fun Modifier.menuItemClickable(
        onClick: () -> Unit
    ): Modifier {
        val interactionSource = remember { MutableInteractionSource() }
        return this.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )
    }

    /**
     * 中间突出样式时底部菜单与内容区域重叠的高度，菜单不可见时为 0
     */
    fun getVisibleOffset(): Int = if (binding.composeViewMenu.isVisible) bottomOffset else 0

    /**
     * Returns the last value passed to setHidden; false until then.
     */
    fun isHidden(): Boolean = hidden

    /**
     * Shows a placeholder for an empty list; otherwise "1" selects text-only tabs, "2" icon items
     * with a raised center item, and any other value, including null, plain icon items.
     */
    @Composable
    fun BottomMenu(
        menus: List<MainBottomMenu>,
        bottomBasicType: String?,
        themeColor: Color,
        selectedMenu: MainBottomMenu?,
        contentState: ContentState,
        onDraw: () -> Unit,
        onMenuClick: (MainBottomMenu) -> Unit
    ) {


        // Shared by every branch, including the placeholder, so onDraw runs after each redraw of
        // whatever was drawn.
        val modifier = Modifier
            .fillMaxSize()
            .drawWithContent {
                drawContent()
                onDraw()
            }

        if (menus.isEmpty()) {
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                if (contentState == ContentState.Loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(
                        text = stringResource(
                            if (contentState == ContentState.Error) com.norvovia.R.string.home_menu_load_failed
                            else com.norvovia.R.string.home_menu_empty
                        ),
                        color = normalColor,
                        fontSize = 12.sp
                    )
                }
            }
            // Returning here skips layout selection, so bottomBasicType has no effect while the
            // list is empty.
            return
        }
        when (bottomBasicType) {
            "1" -> {
                BottomMenuStyleText(
                    menus,
                    selectedMenu,
                    themeColor,
                    modifier,
                    onMenuClick
                )
            }

            else -> {
                val centerHighlightType = bottomBasicType == "2"
                BottomMenuItems(
                    menus,
                    selectedMenu,
                    themeColor,
                    modifier,
                    centerHighlightType,
                    onMenuClick
                )
            }
        }
    }


    @Composable
    fun BottomMenuItems(
        menus: List<MainBottomMenu>,
        selectedMenu: MainBottomMenu?,
        themeColor: Color,
        modifier: Modifier,
        centerHighlightType: Boolean,
        onMenuClick: (MainBottomMenu) -> Unit
    ) {
        // The highlighted index comes from HomeMenuStartupPolicy.mapMenuTypeCode for the menu
        // count; it is null outside the center style, so then no item gets the circular treatment.
        val centerIndex = if (centerHighlightType) HomeMenuStartupPolicy.mapMenuTypeCode(menus.size) else null
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            menus.forEachIndexed { index, menu ->
                val isSelected = selectedMenu == menu
                // If the index matches no position, no item is circular, yet all items still get
                // the center-style padding and bottom alignment.
                val isCenterStyle = centerIndex != null && index == centerIndex
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .menuItemClickable { onMenuClick(menu) }
                        .then(
                            if (centerHighlightType) {
                                // In the center style every column is padded and bottom-aligned,
                                // so labels sit on one line while the larger center icon rises
                                // above the others.
                                Modifier.padding(bottom = dimensionResource(R.dimen.dp_15))
                            } else {
                                Modifier
                            }
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = if (centerHighlightType) Arrangement.Bottom else Arrangement.Center
                ) {
                    // Local menus draw drawable resources; remote menus resolve their icon text
                    // through toFontSource.
                    when (menu) {
                        is LocalMainBottomMenu -> MenuIcon(menu, isSelected)
                        is RemoteMainBottomMenu -> MenuIcon(
                            remotelMenu = menu,
                            isSelected = isSelected,
                            themeColor = themeColor,
                            centerHighlightType = isCenterStyle
                        )
                    }
                    // Icon-to-label gap: omitted for local menus in the plain layout, 0 under the
                    // center item, dp_5 elsewhere.
                    if (centerHighlightType || menu is RemoteMainBottomMenu) {
                        Spacer(
                            modifier = Modifier.height(
                                if (isCenterStyle) 0.dp else dimensionResource(R.dimen.dp_5)
                            )
                        )
                    }
                    if (centerHighlightType) {
                        // In the center style a null or empty label becomes a spacer (dp_10 under
                        // the center item, dp_5 elsewhere) to keep the rows aligned; the plain
                        // layout still calls MenuTitle, which renders it as an empty string.
                        if (menu.getMenuLabel().isNullOrEmpty()) {
                            Spacer(
                                modifier = Modifier.height(
                                    dimensionResource(
                                        if (isCenterStyle) R.dimen.dp_10 else R.dimen.dp_5
                                    )
                                )
                            )
                        } else {
                            MenuTitle(
                                menu = menu,
                                isSelected = isSelected,
                                themeColor = themeColor
                            )
                        }
                    } else {
                        MenuTitle(
                            menu = menu,
                            isSelected = isSelected,
                            themeColor = themeColor
                        )
                    }
                }
            }

        }
    }

    /**
     * Label source differs per subtype: name for local menus, title for remote ones; either may be
     * null.
     */
    fun MainBottomMenu.getMenuLabel(): String? {
        return when (this) {
            is LocalMainBottomMenu -> {
                name
            }

            is RemoteMainBottomMenu -> {
                title
            }
        }
    }

    @Composable
    fun MenuTitle(
        menu: MainBottomMenu,
        isSelected: Boolean,
        themeColor: Color
    ) {
        // Local menus carry their own color strings, parsed with normalColor passed as the
        // fallback; remote menus use the theme color only when selected.
        val color = when (menu) {
            is LocalMainBottomMenu -> {
                ColorUtils.parseColor(
                    if (isSelected) menu.nameColorSelected else menu.nameColorNormal,
                    normalColor
                )
            }

            is RemoteMainBottomMenu -> {
                if (isSelected) themeColor else normalColor
            }
        }
        Text(
            text = menu.getMenuLabel() ?: "",
            color = color,
            fontSize = if (menu is LocalMainBottomMenu) 11.sp else 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }

    @Composable
    fun BottomMenuStyleText(
        menus: List<MainBottomMenu>,
        selectedMenu: MainBottomMenu?,
        themeColor: Color,
        modifier: Modifier,
        onMenuClick: (MainBottomMenu) -> Unit
    ) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            menus.forEach { menu ->
                val isSelected = selectedMenu == menu
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .menuItemClickable { onMenuClick(menu) },
                    contentAlignment = Alignment.Center
                ) {
                    // The selected tab gets a 2 dp theme-colored bar along its top edge, while the
                    // title stays centered in the same Box.
                    if (isSelected) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .fillMaxWidth()
                                .height(2.dp)
                                .background(themeColor)
                        )
                    }
                    MenuTitle(menu, isSelected, themeColor)
                }
            }

        }
    }

    @Composable
    fun MenuIcon(
        localMenu: LocalMainBottomMenu,
        isSelected: Boolean
    ) {
        // A 28 dp box around a 26 dp image leaves 1 dp on each side, matching the slot size
        // whichever icon state is shown.
        Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            Image(
                painter = painterResource(if (isSelected) localMenu.iconSelected else localMenu.iconNormal),
                contentDescription = localMenu.name,
                modifier = Modifier.size(26.dp),
                contentScale = ContentScale.Fit
            )
        }
    }

    @Composable
    fun MenuIcon(
        remotelMenu: RemoteMainBottomMenu,
        isSelected: Boolean,
        themeColor: Color,
        centerHighlightType: Boolean = false
    ) {
        // Prefers the image for the current state and falls back to the other state's image when
        // it is null or blank; for example a selected item with a blank focusImg uses defaultImg.
        // The fallback may itself be null or blank, which toFontSource absorbs.
        val location = (if (isSelected) remotelMenu.focusImg else remotelMenu.defaultImg)
            ?.takeIf { it.isNotBlank() }
            ?: if (isSelected) {
                remotelMenu.defaultImg
            } else {
                remotelMenu.focusImg
            }
        val source = toFontSource(location)
        // The center item's icon is white whether or not it is selected, since it sits on the
        // filled circle.
        val iconColor = when {
            centerHighlightType -> Color.White
            isSelected -> themeColor
            else -> normalColor
        }
        val iconSize = dimensionResource(R.dimen.dp_23)
        // The center item's box grows to dp_52, while font glyphs inside stay at iconSize.
        val size = if (centerHighlightType) dimensionResource(R.dimen.dp_52) else iconSize
        // Font glyphs in the center style get a fixed opaque circle behind them; network images
        // and Empty get a transparent one, so a network image supplies its own look, clipped to
        // the circle.
        val backgroundColor = if (centerHighlightType) {
            when (source) {
                is FontSource.WebFont,
                is FontSource.AppFont,
                is FontSource.RemixFont -> Color(0xFF006CFF)

                is FontSource.Network,
                FontSource.Empty -> Color.Transparent
            }
        } else {
            Color.Transparent
        }
        Box(
            modifier = Modifier
                .size(size)
                .then(
                    if (centerHighlightType) {
                        Modifier
                            .clip(CircleShape)
                            .background(backgroundColor)
                    } else {
                        Modifier
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // Network images fill and crop to the box, and to the circle in the center style; font
            // glyphs are drawn at iconSize with a 22 sp glyph in the computed icon color.
            when (source) {
                is FontSource.Network -> AsyncImage(
                    model = source.url,
                    contentDescription = remotelMenu.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                is FontSource.WebFont -> WebIconFont.Icon(
                    source.name,
                    modifier = Modifier.size(iconSize),
                    fontSize = 22.sp,
                    textColor = iconColor
                )

                is FontSource.AppFont -> AppIconFont.Icon(
                    source.name,
                    modifier = Modifier.size(iconSize),
                    fontSize = 22.sp,
                    textColor = iconColor
                )

                is FontSource.RemixFont -> RemixIconFont.Icon(
                    source.name,
                    modifier = Modifier.size(iconSize),
                    fontSize = 22.sp,
                    textColor = iconColor
                )

                // Draws nothing but keeps the box's size, so the label does not shift.
                FontSource.Empty -> Unit
            }
        }
    }

    /**
     * 根据图标地址判断来源：网络图片或已注册的字体图标，找不到时回退到默认图标
     */
    fun toFontSource(location: String?): FontSource {
        // Null becomes an empty string; after trimming, a blank location passes none of the prefix
        // or lookup checks and ends at the default glyph.
        val value = location?.trim()?.toString() ?: ""
        // The scheme match ignores case, and any string with an http or https prefix is treated as
        // an image URL with no further checks.
        if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) {
            return FontSource.Network(value)
        }
        // A "ri-" name is accepted only if the Remix font registers that glyph; otherwise it falls
        // through to the later checks.
        if (value.startsWith("ri-", ignoreCase = true) && RemixIconFont.findGlyph(value) != null) {
            return FontSource.RemixFont(value)
        }
        // Names containing "iconbian" are looked up only in the web font; the next check excludes
        // them, so they never reach AppIconFont.
        if (value.contains("iconbian") && WebIconFont.findGlyph(value) != null) {
            return FontSource.WebFont(value)
        }
        if (value.isNotEmpty() && !value.contains("iconbian") && AppIconFont.findGlyph(value) != null) {
            return FontSource.AppFont(value)
        }
        // Final fallback: the default web-font glyph, or Empty if even that is not registered; for
        // example "ri-x" with no Remix glyph and no app glyph ends here.
        if (WebIconFont.findGlyph(defaultIconName) != null) {
            return FontSource.WebFont(defaultIconName)
        }
        return FontSource.Empty
    }

    /**
     * Sets the page container's bottom margin to menu height plus line height minus the visible
     * overlap, clamped at 0; for example 318 + 0 − 111 = 207 px. It reads current visibility, so
     * callers run updateVisibility first.
     */
    fun updateBottomMargin() {
        val composeView = binding.composeViewMenu
        val basicBottomHeight = if (composeView.isVisible) composeView.layoutParams.height else 0
        val bottomLineHeight = if (binding.bottomLine.isVisible) {
            binding.bottomLine.layoutParams.height
        } else {
            0
        }
        val bottomMargin = (
                basicBottomHeight
                        + bottomLineHeight
                        - getVisibleOffset()
                )
            .coerceAtLeast(0)
        // Only FrameLayout parameters are handled; any other type returns before onOverlapChanged
        // is called.
        val params = binding.pageContainer.layoutParams as? FrameLayout.LayoutParams
            ?: return
        // Reassigning the parameters triggers a new layout, so this is skipped when the margin is
        // unchanged.
        if (params.bottomMargin != bottomMargin) {
            params.bottomMargin = bottomMargin
            binding.pageContainer.layoutParams = params
        }
        // Fires on every call that reaches here, even with an unchanged margin, and reports 0
        // while the menu is hidden.
        onOverlapChanged(getVisibleOffset())
    }

    /**
     * The menu follows hidden alone; the line also needs a zero offset and a theme that is not
     * dark, with null counting as not dark.
     */
    fun updateVisibility() {
        binding.composeViewMenu.isVisible = !hidden
        // 顶部分割线保留为淡色分割，底部菜单整体上移时不重复展示
        binding.bottomLine.isVisible = !hidden && bottomOffset <= 0 && darkMode != true
    }

    /**
     * Ignored once the activity is finishing or destroyed. The center style ("2") uses a dp_106
     * bar and every other type a dp_60 bar.
     */
    fun applyBasicType(bottomBasicType: String, selectedMenu: MainBottomMenu?) {
        if (activity.isFinishing || activity.isDestroyed) return
        val centerHighlightType = bottomBasicType == "2"
        val isShortPlayTheme = HomeMenuStartupPolicy.isShortPlay(selectedMenu)
        val composeView = binding.composeViewMenu
        val height = activity.resources.getDimensionPixelSize(
            if (centerHighlightType) R.dimen.dp_106 else R.dimen.dp_60
        )
        // Overlap is the bar height minus dp_69, clamped at 0, and is 0 outside the center style.
        bottomOffset = if (centerHighlightType) {
            (height - activity.resources.getDimensionPixelSize(R.dimen.dp_69))
                .coerceAtLeast(0)
        } else {
            0
        }
        // Parameters are replaced only when the height changes, avoiding an extra layout pass on
        // repeated calls.
        if (composeView.layoutParams.height != height) {
            composeView.layoutParams = composeView.layoutParams.apply {
                this.height = height
            }
        }
        // The center style uses a shaped background image in a black or white variant by theme;
        // other types use solid black for the short-play theme and transparent otherwise.
        composeView.setBackgroundResource(
            when {
                centerHighlightType && isShortPlayTheme -> com.norvovia.R.mipmap.icon_home_nav_style2bg_black
                centerHighlightType -> com.norvovia.R.mipmap.icon_home_nav_style2bg_white
                isShortPlayTheme -> com.norvovia.R.color.black
                else -> android.R.color.transparent
            }
        )
        // Set to the menu view only in the center style and cleared to null otherwise, so a
        // previous style's value does not linger.
        binding.bottomMenu.opaqueTouchBackground = (
            if (centerHighlightType) {
                composeView
            } else {
                null
            }
        )
        // Compared against the nullable field, so the first call always applies; system bars are
        // set light when the theme is not short-play and dark when it is.
        if (darkMode != isShortPlayTheme) {
            darkMode = isShortPlayTheme
            binding.contentFrame.setBackgroundResource(
                if (isShortPlayTheme) com.norvovia.R.color.black else com.norvovia.R.drawable.shape_home_bg
            )
            HomeService.setLightSystemBars(
                activity,
                !isShortPlayTheme,
                !isShortPlayTheme
            )
        }
        // Order matters: updateBottomMargin reads the visibility and bottomOffset that were just
        // set.
        updateVisibility()
        updateBottomMargin()
    }

    /**
     * Ignored once the activity is destroyed or finishing, so the stored flag is left unchanged
     * then.
     */
    fun setHidden(hidden: Boolean) {
        if (activity.isDestroyed || activity.isFinishing) return
        this.hidden = hidden
        updateVisibility()
        updateBottomMargin()
    }


    companion object {
        /**
         * Web-font glyph that toFontSource falls back to when no other source resolves.
         */
        private const val defaultIconName = "iconbianwaibulianjie1"
        /**
         * Color for unselected labels and icons, and the fallback when a local menu's color string
         * is parsed; exposed through getNormalColor.
         */
        private val normalColor = Color(0xFFBFC2CC)
        fun getNormalColor() = normalColor
    }
}
