/*
 * Forwards ExoPlayer's log calls to Logger at the matching level, with an exo: prefix. Line breaks
 * are flattened so each message stays on one line.
 */
package xyz.doikki.vzplayer.p2p;

import com.google.android.exoplayer2.util.Log;

import belletor.Logger;

/**
 * ExoPlayer 日志桥接器
 * 将 ExoPlayer 内部 Log 调用转发到 BelleTor
 */
public final class VZExoLogger implements Log.Logger {
    private static String normalize(String text) {
        if (text == null) {
            return "";
        }
        // CRLF pairs are replaced first so that each becomes a single separator; a CRLF b LF c
        // becomes "a | b|c", and a null message becomes an empty string.
        return text.replace("\r\n", " | ")
                .replace('\n', '|')
                .replace('\r', '|');
    }

    @Override
    public void d(String tag, String message) {
        Logger.logD("exo:", tag, normalize(message));
    }

    @Override
    public void i(String tag, String message) {
        Logger.logI("exo:", tag, normalize(message));
    }

    @Override
    public void w(String tag, String message) {
        Logger.logW("exo:", tag, normalize(message));
    }

    @Override
    public void e(String tag, String message) {
        Logger.logE("exo:", tag, normalize(message));
    }
}
