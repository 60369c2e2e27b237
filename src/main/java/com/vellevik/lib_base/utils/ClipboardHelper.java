/*
 * Reads the first item of the system clipboard as text and can optionally empty the clipboard
 * afterwards. The context comes from AppContextHolder2, and any exception is printed and becomes a
 * null result.
 */
package com.vellevik.lib_base.utils;

import android.content.ClipData;
import android.content.ClipboardManager;

import androidx.compose.runtime.internal.StabilityInferred;

import com.vellevik.lib_base.base.AppContextHolder2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 1)
public final class ClipboardHelper {

    @NotNull
    public static final ClipboardHelper INSTANCE = new ClipboardHelper();
    public static final int $stable = 0;

    // Default-argument bridge: bit 0 of mask selects clear = true
    public static String readClipboard(ClipboardHelper receiver, boolean z, int mask, Object marker) {
        if ((mask & 1) != 0) {
            z = true;
        }
        return receiver.readClipboard(z);
    }

    /**
     * Returns null when the clipboard service is missing, there is no clip, the clip has no items,
     * the item yields no text, or an exception occurs.
     */
    @Nullable
    public final String readClipboard(boolean clear) {
        try {
            Object service = AppContextHolder2.getContext().getSystemService("clipboard");
            ClipboardManager clipboardManager = service instanceof ClipboardManager ? (ClipboardManager) service : null;
            ClipData primaryClip = clipboardManager != null ? clipboardManager.getPrimaryClip() : null;
            if (primaryClip != null && primaryClip.getItemCount() > 0) {
                ClipData.Item itemAt = primaryClip.getItemAt(0);
                // Clearing happens after the item has been taken, so this call still returns its
                // text; a later call will no longer see it.
                if (clear) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""));
                }
                // coerceToText also turns URI or intent items into text, not only plain-text
                // items.
                CharSequence text = itemAt.coerceToText(AppContextHolder2.getContext());
                if (text != null) {
                    return text.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
