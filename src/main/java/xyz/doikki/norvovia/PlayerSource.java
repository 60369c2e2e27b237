/*
 * Holds one playable stream description: its url, source type, codec and ordering fields, plus
 * sourceIndex and isLive, which PlayerSourceManager fills in after filtering. Helpers build a
 * loggable string and the url to play, and check for H265, p2p and the RTC type.
 */
package xyz.doikki.norvovia;

public class PlayerSource {
    public static final String TYPE_AGORA_RTE = "agora-rte";
    public static final String TYPE_HLS = "hls";
    public static final String TYPE_P2P = "p2p";
    public static final String TYPE_RTMP = "rtmp";
    public static final String TYPE_FLV = "flv";
    public static final String TYPE_HRTC = "hrtc";
    public static final String TYPE_TRTC = "trtc";
    public static final String TYPE_WEBRTC = "webrtc";
    public static final String TYPE_VERTC = "vertc";
    public static final String TYPE_ARTC = "artc";
    public static final String TYPE_QNRTC = "qnrtc";

    public static final int VIDEO_CODEC_H264 = 2;
    public static final int VIDEO_CODEC_H265 = 4;

    public String url;
    public String type;
    public String tag;
    public int videoCodec;
    public int sarNum;
    public int sarDen;
    public int orderno;
    public String ext;
    public int sourceIndex;
    public boolean isLive;

    /**
     * Leaves tag and ext null and the numeric fields 0, so isH265 is false for such a source.
     */
    public PlayerSource(String url, String type) {
        super();

        this.url = url;
        this.type = type;
    }

    public PlayerSource(String u, String type, String tag, int videoCodec, int sarNum, int sarDen, int orderno, String ext) {
        this.url = u;
        this.type = type;
        this.tag = tag;
        this.videoCodec = videoCodec;
        this.sarNum = sarNum;
        this.sarDen = sarDen;
        this.orderno = orderno;
        this.ext = ext;
    }

    public String Dump() {
        // An RTC source's token is left out of the log.
        String url = isRtcType() && this.url != null ? this.url.replaceAll("token=[^&]*", "token=***") : this.url;
        // Produces one log line; e.g. index 0, type hls and codec 2 give "index:0, url:...,
        // type:hls, codec:2".
        return "index:" + sourceIndex + ", url:" + url + ", type:" + this.type + ", codec:" + this.videoCodec;
    }

    public void SetIndex(int index) {
        this.sourceIndex = index;
    }

    public String getPlayUrl() {
        if (this.isP2P() && this.url.startsWith("p2p://")) {
            return "https://" + this.url.substring(6);
        } else {
            return this.url;
        }
    }

    public boolean isH265() {
        return this.videoCodec == VIDEO_CODEC_H265;
    }

    public boolean isP2P() {
        return TYPE_P2P.equals(this.type);
    }

    /**
     * Only agora-rte counts as RTC here, so Dump masks tokens for that type alone.
     */
    public boolean isRtcType() {
        return TYPE_AGORA_RTE.equals(this.type);
    }
}
