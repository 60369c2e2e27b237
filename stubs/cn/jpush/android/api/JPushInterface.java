// Stand-in for the JPush (JiGuang) SDK's API class, which is not served here. There is no push
// service to reach: this keeps in process what the app sets (tags, alias, the stopped flag, the
// badge) and the notifications it reports as opened, so the app's calls take effect locally.
package cn.jpush.android.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class JPushInterface {
    private static final Set<String> tags = new LinkedHashSet<>();
    private static final List<String> openedMessageIds = new ArrayList<>();
    private static String alias;
    private static boolean stopped;
    private static int badgeNumber;

    private JPushInterface() {
    }

    public static synchronized void setTags(Context context, int sequence, Set<String> newTags) {
        tags.clear();
        tags.addAll(newTags);
    }

    public static synchronized void cleanTags(Context context, int sequence) {
        tags.clear();
    }

    public static synchronized Set<String> getTags() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(tags));
    }

    public static synchronized void setAlias(Context context, int sequence, String newAlias) {
        alias = newAlias;
    }

    public static synchronized void deleteAlias(Context context, int sequence) {
        alias = null;
    }

    public static synchronized String getAlias() {
        return alias;
    }

    public static synchronized boolean isPushStopped(Context context) {
        return stopped;
    }

    public static synchronized void stopPush(Context context) {
        stopped = true;
    }

    public static synchronized void resumePush(Context context) {
        stopped = false;
    }

    public static synchronized void setBadgeNumber(Context context, int number) {
        badgeNumber = number;
    }

    public static synchronized int getBadgeNumber() {
        return badgeNumber;
    }

    public static synchronized void reportNotificationOpened(Context context, String msgId, byte romType) {
        openedMessageIds.add(msgId);
    }

    public static synchronized List<String> getOpenedMessageIds() {
        return new ArrayList<>(openedMessageIds);
    }
}
