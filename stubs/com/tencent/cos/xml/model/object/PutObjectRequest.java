// Stand-in for Tencent Cloud's COS Android SDK (not served): put one local file under a key of a bucket.
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlRequest;

public class PutObjectRequest extends CosXmlRequest {
    private final String bucket;
    private final String cosPath;
    private final String srcPath;
    private ProgressListener progressListener;

    public PutObjectRequest(String bucket, String cosPath, String srcPath) {
        this.bucket = bucket;
        this.cosPath = cosPath;
        this.srcPath = srcPath;
    }

    public String getBucket() { return bucket; }
    public String getCosPath() { return cosPath; }
    public String getSrcPath() { return srcPath; }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public interface ProgressListener {
        void onProgress(long complete, long target);
    }
}
