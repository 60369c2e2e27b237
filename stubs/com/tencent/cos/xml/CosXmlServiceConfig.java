// Stand-in for Tencent Cloud's COS Android SDK (not served): region, scheme and network client of a service.
package com.tencent.cos.xml;

import com.tencent.qcloud.core.http.OkHttpClientImpl;
import com.tencent.qcloud.core.task.RetryStrategy;

public class CosXmlServiceConfig {
    final String region;
    final boolean https;
    final boolean debuggable;
    final boolean verifySSL;
    final RetryStrategy retryStrategy;
    final OkHttpClientImpl networkClient;

    CosXmlServiceConfig(Builder builder) {
        region = builder.region;
        https = builder.https;
        debuggable = builder.debuggable;
        verifySSL = builder.verifySSL;
        retryStrategy = builder.retryStrategy;
        networkClient = builder.networkClient != null ? builder.networkClient : new OkHttpClientImpl();
    }

    public String getRegion() {
        return region;
    }

    public static class Builder {
        String region;
        boolean https = true;
        boolean debuggable;
        boolean verifySSL = true;
        RetryStrategy retryStrategy = RetryStrategy.DEFAULT;
        OkHttpClientImpl networkClient;

        public Builder setRegion(String region) { this.region = region; return this; }
        public Builder isHttps(boolean https) { this.https = https; return this; }
        public Builder setDebuggable(boolean debuggable) { this.debuggable = debuggable; return this; }
        public Builder setVerifySSLEnable(boolean verifySSL) { this.verifySSL = verifySSL; return this; }
        public Builder setRetryStrategy(RetryStrategy retryStrategy) { this.retryStrategy = retryStrategy; return this; }
        /**
         * Ignored in this stub, unlike the COS SDK, which uses it to allow switching to a backup
         * domain on failure.
         */
        public Builder setDomainSwitch(boolean domainSwitch) { return this; }
        /**
         * Also ignored here; in the COS SDK it decides whether redirects are followed.
         */
        public Builder setRedirectEnable(boolean redirectEnable) { return this; }
        public Builder setCustomizeNetworkClient(OkHttpClientImpl client) { this.networkClient = client; return this; }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(this);
        }
    }
}
