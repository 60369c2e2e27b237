// Stand-in for Tencent Cloud's COS Android SDK (not served): how many times a failed request is sent again.
package com.tencent.qcloud.core.task;

public class RetryStrategy {
    public static final RetryStrategy FAIL_FAST = new RetryStrategy(0);
    public static final RetryStrategy DEFAULT = new RetryStrategy(2);

    private final int maxRetries;

    public RetryStrategy(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public int getMaxRetries() {
        return maxRetries;
    }
}
