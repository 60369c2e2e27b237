/*
 * Keeps the ordered list of candidate sources and decides which one is current. The constructor
 * copies the list, drops each source whose type PlayerSelector cannot play, and numbers the rest.
 * It also logs and counts the kept sources by type and marks all of them live or not live
 * together. CreateNorvoVia and getCurrentSource use the head of the list, and NextSource moves on
 * by removing that head.
 */
package xyz.doikki.norvovia;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import zendelin.ZendeLin;

import belletor.Logger;

import xyz.doikki.videoplayer.exo.ExoMediaPlayer;
import xyz.doikki.videoplayer.player.AbstractPlayer;

public class PlayerSourceManager {
    /**
     * The head is the current source; NextSource shrinks the list from the front.
     */
    List<PlayerSource> sources_;

    public PlayerSourceManager(List<PlayerSource> sources) {

        // copy list
        this.sources_ = new ArrayList<PlayerSource>(sources);

        // Walking backwards lets remove(i) run without shifting the indexes still to be visited.
        for (int i = this.sources_.size() - 1; i >= 0; i--) {
            PlayerSource src = this.sources_.get(i);

            if (isSupportedSource(src)) {
                continue;
            }

            Logger.logE(Logger.insertLocation(
                "xyz.doikki.norvovia.PlayerSourceManager.<init>:31",
                new Object[]{"playerSource:" + src.Dump() + " is unsupported remove it"}
            ));

            this.sources_.remove(i);
        }

        // Indexes are assigned after filtering, so they run from 0 without gaps in the kept order.
        for (int i = 0; i < this.sources_.size(); i++) {
            PlayerSource source = this.sources_.get(i);

             this.sources_.get(i).SetIndex(i);
            
            Logger.logI(Logger.insertLocation(
                "xyz.doikki.norvovia.PlayerSourceManager.<init>:38",
                new Object[]{"add playerSource:" + this.sources_.get(i).Dump()}
            ));

            // Counts one per source under its full type; e.g. an H265 hls source is counted as
            // source_hls_hevc.
            Logger.logSI("source_" + GetFullType(source), 1);
        }

        // all sources are treated as live if any of them points at a live playlist
        boolean m3u8Source = false;

        for (PlayerSource source : this.sources_) {
            if (source.url != null && source.url.endsWith("live.m3u8")) {
                m3u8Source = true;

                break;
            }
        }

        for (PlayerSource source : this.sources_)
            source.isLive = m3u8Source;
    }

    public static String GetFullType(PlayerSource source) {
        if (PlayerSource.TYPE_HLS.equals(source.type) || source.isP2P()) {
            // p2p sources are grouped with hls. H265 (codec 4) of either gives hls_hevc and any
            // other codec plain hls, while every other type passes through unchanged.
            if (source.videoCodec == PlayerSource.VIDEO_CODEC_H265) {
                return "hls_hevc";
            }

            return PlayerSource.TYPE_HLS;
        }

        return source.type;
    }

    private static boolean isSupportedSource(PlayerSource ps) {
        return PlayerSelector.isSupportedType(ps.type);
    }

    public static String toVzType(String type) {
        // A null or unrecognised type falls back to hls; e.g. webrtc maps to hls, while flv,
        // agora-rte, rtmp and p2p map to themselves.
        if (type == null) {
            return PlayerSource.TYPE_HLS;
        }

        switch (type) {
            case PlayerSource.TYPE_FLV: {
                return PlayerSource.TYPE_FLV;
            }

            case PlayerSource.TYPE_AGORA_RTE: {
                return PlayerSource.TYPE_AGORA_RTE;
            }

            case PlayerSource.TYPE_RTMP: {
                return PlayerSource.TYPE_RTMP;
            }

            case PlayerSource.TYPE_P2P: {
                return PlayerSource.TYPE_P2P;
            }

            default: {
                return PlayerSource.TYPE_HLS;
            }
        }
    }

    public IPlayer CreateNorvoVia(NorvoViaView norvoViaView, ZendeLin playerConfig) {
        // Requires Init to have returned true, since the head is read without a size check.
        return new PlayerSelectorStater(this.sources_.get(0), norvoViaView, playerConfig);
    }

    public boolean Init() {
        return !this.sources_.isEmpty();
    }

    public boolean NextSource() {
        // The last remaining source is never removed. With one source this returns false and the
        // list stays as it is; with three it drops the head and returns true.
        if (this.sources_.size() == 1) {
            return false;
        }

        this.sources_.remove(0);

        return true;
    }

    /**
     * Always returns an ExoMediaPlayer, whatever the current source's type.
     */
    public AbstractPlayer createPlayer(final Context context) {
        return new ExoMediaPlayer(context);
    }

    public PlayerSource getCurrentSource() {
        if (this.sources_.isEmpty()) {
            return null;
        }

        return this.sources_.get(0);
    }
}
