// Stand-in for Tencent Cloud's COS Android SDK (not served): logs the HTTP lines when debugging is on.
package com.tencent.qcloud.core.http;

import android.util.Log;

public class HttpLogger {
    private final boolean debuggable;

    public HttpLogger(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public void log(String message) {
        if (debuggable) Log.d("QCloudHttp", message);
    }
}
