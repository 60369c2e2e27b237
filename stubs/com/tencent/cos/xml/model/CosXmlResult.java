// Stand-in for Tencent Cloud's COS Android SDK (not served): the HTTP status and ETag of a finished request.
package com.tencent.cos.xml.model;

public class CosXmlResult {
    public int httpCode;
    public String eTag;
}
