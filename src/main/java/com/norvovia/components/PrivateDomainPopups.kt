/*
 * Three dialog entry points turn different data into one shared card, PopupCard, which shows a
 * title, any non-blank text lines, an optional QR image and a close link. Each caller passes its
 * own onDismiss both as the dialog's dismiss request and as the card's close action, so both exits
 * run the same callback. The bottom panel widens the dialog to the full screen and lines the card
 * up along its bottom edge.
 */
package com.norvovia.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.norvovia.bean.MineCustomerServiceCardUiModel
import com.norvovia.bean.PrivateDomainTrafficSettingBean

/**
 * The agent's customer-service card, in a centred dialog.
 */
object ContentPopup {
    @Composable
    fun show(card: MineCustomerServiceCardUiModel, onDismiss: () -> Unit) {
        Dialog(onDismissRequest = onDismiss) {
            // A blank title falls back to the name, so with title "" and name "A" the card shows
            // "A" as its title and again as a text line; blank description, name or phone lines
            // are dropped by PopupCard.
            PopupCard(Modifier, card.title.ifBlank { card.name }, listOf(card.description, card.name, card.phone), card.qrCodeUrl, onDismiss)
        }
    }
}

/**
 * The room's private-domain (customer-service) setting, in a panel at the bottom of the screen.
 */
object BottomSheet {
    @Composable
    fun show(setting: PrivateDomainTrafficSettingBean, onDismiss: () -> Unit) {
        // usePlatformDefaultWidth = false lets the dialog window span the whole screen, so the Box
        // can fill it and the card can take the full width.
        Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The full-screen Box turns a tap on the dimmed area into onDismiss and places the
            // card at the bottom centre.
            Box(Modifier.fillMaxSize().clickable(onClick = onDismiss), contentAlignment = Alignment.BottomCenter) {
                PopupCard(
                    Modifier.fillMaxWidth(),
                    setting.title.orEmpty(),
                    listOf(setting.desc.orEmpty(), setting.leadingWords.orEmpty(), setting.contactPhone.orEmpty()),
                    setting.qrCodeUrl.orEmpty(),
                    onDismiss,
                )
            }
        }
    }
}

/**
 * The official account's QR code, in a centred dialog.
 */
object DialogPanel {
    @Composable
    fun show(title: String, picUrl: String, onDismiss: () -> Unit) {
        Dialog(onDismissRequest = onDismiss) {
            // With an empty list the card holds only the title, the image and the close link.
            PopupCard(Modifier, title, emptyList(), picUrl, onDismiss)
        }
    }
}

/**
 * Lays out the card shared by all three dialogs; every part except the close link is skipped when
 * its text or URL is blank.
 */
@Composable
private fun PopupCard(modifier: Modifier, title: String, lines: List<String>, imageUrl: String, onClose: () -> Unit) {
    Column(
        modifier
            .background(Color.White, RoundedCornerShape(12.dp))
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A blank title is not drawn, so the image is left without a title above it.
        if (title.isNotBlank()) {
            Text(title, fontSize = 17.sp, color = Color(0xFF161823))
        }
        // Each blank line is filtered out, so an all-blank list adds no space at all.
        lines.filter { it.isNotBlank() }.forEach {
            Text(it, fontSize = 14.sp, color = Color(0xFF60646B), modifier = Modifier.padding(top = 8.dp))
        }
        // The image's contentDescription reuses the title, even when the title itself is blank.
        if (imageUrl.isNotBlank()) {
            AsyncImage(model = imageUrl, contentDescription = title, modifier = Modifier.padding(top = 12.dp).size(180.dp))
        }
        // The close text is always drawn and only calls onClose; the caller decides what closing
        // does.
        Text(
            "关闭",
            fontSize = 15.sp,
            color = Color(0xFF07C160),
            modifier = Modifier.padding(top = 16.dp).clickable(onClick = onClose),
        )
    }
}
