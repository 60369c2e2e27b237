// Stand-in for Tencent Cloud's COS Android SDK (not served): the OkHttp network client of a COS service,
// built from the builder that init hands it (or a new one).
package com.tencent.qcloud.core.http;

import javax.net.ssl.HostnameVerifier;
import okhttp3.Dns;
import okhttp3.OkHttpClient;

public class OkHttpClientImpl {
    private OkHttpClient client;

    public void init(QCloudHttpClient.Builder builder, HostnameVerifier hostnameVerifier, Dns dns, HttpLogger logger) {
        OkHttpClient.Builder okBuilder = builder.inheritBuilder != null ? builder.inheritBuilder : new OkHttpClient.Builder();
        client = okBuilder.hostnameVerifier(hostnameVerifier).dns(dns).build();
    }

    public OkHttpClient client() {
        return client;
    }
}
