/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (the SDK is not served by the registries here): an
 * analytics service is not rebuilt, so a custom event is written to the log instead of being sent.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.i(TAG, eventId + " " + map);
    }
}
