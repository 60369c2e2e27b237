/*
 * Renders the mine screen from a MineUiState snapshot and reports user actions back only as
 * MineIntent values through dispatch. The first load, before any overview exists, shows a centred
 * spinner instead of the list. Once data exists, the list sits inside pull-to-refresh, so later
 * refreshes keep the old content on screen. The list holds the overview row, an optional store
 * card, the menu sections and a tappable error line. Pulling down, a successful store binding and
 * tapping the error all dispatch Refresh.
 */
package fc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.norvovia.bean.MineMenuItemUiModel
import com.norvovia.bean.MineMenuSectionUiModel
import com.norvovia.bean.MineOverviewUiModel
import com.norvovia.components.mine.MineStoreBindCardComponent
import com.norvovia.components.mine.MineTopBarComponent
import com.norvovia.viewmodel.MineIntent
import com.norvovia.viewmodel.MineUiState

/**
 * Fixed colours shared by the page and its rows.
 */
private val PageBackground = Color(0xFFF8F9FB)
private val TextMain = Color(0xFF202124)
private val TextMinor = Color(0xFF8A9099)

/**
 * The native "mine" page: the top bar, the user's overview and store card, and the menu sections
 * whose entries open their destination; pulling down refreshes it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Content(state: MineUiState, dispatch: (MineIntent) -> Unit) {
    Column(modifier = Modifier.fillMaxSize().background(PageBackground)) {
        MineTopBarComponent(title = state.overview?.liveTitle)
        // The spinner shows only when nothing is on screen yet; a refresh after data has arrived
        // keeps the list and uses the pull indicator instead.
        if (state.isLoading && state.overview == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Returning here skips the pull-to-refresh box entirely, so the top bar stays above
            // the spinner.
            return
        }
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = { dispatch(MineIntent.Refresh) },
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Without an overview, the list starts directly with the menu sections.
                state.overview?.let { overview ->
                    item(key = "overview") { Overview(overview) }
                    overview.storeBindCard?.let { card ->
                        item(key = "store") {
                            // A successful binding reloads the page so the card and the overview
                            // reflect it.
                            MineStoreBindCardComponent(card, onBindSuccess = { dispatch(MineIntent.Refresh) })
                        }
                    }
                }
                // filterIsInstance drops any entry that is not a section model. Section ids become
                // item keys, so they must be unique within the list.
                items(state.menuSections.filterIsInstance<MineMenuSectionUiModel>(), key = { it.id }) { section ->
                    MenuSection(section) { dispatch(MineIntent.Open(it.destination)) }
                }
                // The error line comes after the sections and can show alongside data already
                // loaded; tapping it retries.
                state.errorMessage?.let { message ->
                    item(key = "error") {
                        Text(
                            message,
                            color = TextMinor,
                            modifier = Modifier.fillMaxWidth().clickable { dispatch(MineIntent.Refresh) }.padding(24.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Avatar, nickname and user id in one row. Each part is drawn only when its show flag is set, and
 * the grey circle shows behind the avatar while the image is missing.
 */
@Composable
private fun Overview(overview: MineOverviewUiModel) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (overview.showAvatar) {
            AsyncImage(
                model = overview.avatarUrl,
                contentDescription = null,
                modifier = Modifier.size(56.dp).clip(CircleShape).background(Color(0xFFD8D8D8)),
            )
        }
        Column {
            if (overview.showNickname) {
                Text(overview.displayName, color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            if (overview.showUserId) {
                Text("ID ${overview.userId}", color = TextMinor, fontSize = 12.sp)
            }
        }
    }
}

/**
 * One section card: an optional bold title, then the items laid out four per row. Tapping an item
 * passes it to onOpen.
 */
@Composable
private fun MenuSection(section: MineMenuSectionUiModel, onOpen: (MineMenuItemUiModel) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(Color.White, RoundedCornerShape(8.dp))
            .padding(12.dp),
    ) {
        if (section.title.isNotBlank()) {
            Text(section.title, color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        // chunked(4) splits, for example, 6 items into rows of 4 and 2.
        section.items.chunked(4).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                row.forEach { item ->
                    Column(
                        modifier = Modifier.weight(1f).clickable { onOpen(item) }.padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(item.title, color = TextMain, fontSize = 12.sp)
                        // The badge appears under the title only when it is non-empty.
                        if (item.badge.isNotEmpty()) {
                            Text(item.badge, color = Color(0xFFFF6633), fontSize = 10.sp)
                        }
                    }
                }
                // Pads a short row with empty weighted boxes so its items keep quarter widths; a
                // row of 2 gets 2 spacers.
                repeat(4 - row.size) { Box(modifier = Modifier.weight(1f)) }
            }
        }
    }
}
