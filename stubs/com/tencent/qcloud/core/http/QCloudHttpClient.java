// Stand-in for Tencent Cloud's COS Android SDK (not served): holds the OkHttp builder a network client starts from.
package com.tencent.qcloud.core.http;

import okhttp3.OkHttpClient;

public class QCloudHttpClient {
    public static class Builder {
        public OkHttpClient.Builder inheritBuilder;
    }
}
