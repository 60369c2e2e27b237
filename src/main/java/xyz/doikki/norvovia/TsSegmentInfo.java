package xyz.doikki.norvovia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The number a live HLS segment's file name ends with, as packagers count segments up by one
 * (".../live-1024.ts?token=..." gives 1024). PlayerStater's tracker reads it, through
 * playDurationMs, as the segment's id.
 */
public class TsSegmentInfo {

    private static final Pattern TRAILING_NUMBER = Pattern.compile("(\\d+)\\.ts$");

    private final boolean matched_;
    private final long number_;

    private TsSegmentInfo(boolean matched, long number) {
        matched_ = matched;
        number_ = number;
    }

    public static TsSegmentInfo parse(String url) {
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        Matcher m = TRAILING_NUMBER.matcher(path.substring(path.lastIndexOf('/') + 1));
        if (!m.find()) {
            return new TsSegmentInfo(false, -1);
        }
        try {
            return new TsSegmentInfo(true, Long.parseLong(m.group(1)));
        } catch (NumberFormatException e) {
            return new TsSegmentInfo(false, -1);
        }
    }

    public boolean matched() {
        return matched_;
    }

    public long playDurationMs() {
        return number_;
    }
}
