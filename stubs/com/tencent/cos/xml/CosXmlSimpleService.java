// Stand-in for Tencent Cloud's COS Android SDK (not served): puts a file as one signed HTTP PUT to
// https://<bucket>.cos.<region>.myqcloud.com/<key> over the config's OkHttp client. When the system property
// "lib_base.network.host" holds an origin (as for lib_base's own hosts), the request goes there instead.
package com.tencent.cos.xml;

import android.content.Context;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.http.HttpLogger;
import com.tencent.qcloud.core.http.QCloudHttpClient;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CosXmlSimpleService {
    public static final int CLIENT_IO_ERROR = 10000;
    public static final int CLIENT_CANCELLED = 10001;

    private final CosXmlServiceConfig config;
    private final OkHttpClient client;
    private final Map<CosXmlRequest, Call> calls = new ConcurrentHashMap<>();

    public CosXmlSimpleService(Context context, CosXmlServiceConfig config) {
        this.config = config;
        config.networkClient.init(new QCloudHttpClient.Builder(), HttpsURLConnection.getDefaultHostnameVerifier(),
                Dns.SYSTEM, new HttpLogger(config.debuggable));
        this.client = config.networkClient.client();
    }

    public void putObjectAsync(final PutObjectRequest request, final CosXmlResultListener listener) {
        final File file = new File(request.getSrcPath());
        final long length = file.length();
        Request.Builder http = new Request.Builder()
                .url(objectUrl(request.getBucket(), request.getCosPath()))
                .put(RequestBody.create(file, MediaType.parse("application/octet-stream")));
        SessionQCloudCredentials credential = request.getCredential();
        if (credential != null) {
            http.header("Authorization", sign(credential, request.getCosPath()));
            http.header("x-cos-security-token", credential.getToken());
        }
        // Progress is reported only twice, as 0 of the file length here and as the full length
        // after a successful reply, whereas the COS SDK reports bytes as they are sent.
        if (request.getProgressListener() != null) {
            request.getProgressListener().onProgress(0, length);
        }
        // The request is sent once and the config's RetryStrategy is never read, unlike the COS
        // SDK, which sends a failed request again under that strategy.
        Call call = client.newCall(http.build());
        calls.put(request, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                calls.remove(request);
                int code = call.isCanceled() ? CLIENT_CANCELLED : CLIENT_IO_ERROR;
                listener.onFail(request, new CosXmlClientException(code, e.getMessage(), e), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                calls.remove(request);
                try (Response r = response) {
                    String body = r.body() != null ? r.body().string() : "";
                    if (!r.isSuccessful()) {
                        listener.onFail(request, null, new CosXmlServiceException(r.code(), xmlField(body, "Code"), xmlField(body, "Message")));
                        return;
                    }
                    if (request.getProgressListener() != null) {
                        request.getProgressListener().onProgress(length, length);
                    }
                    CosXmlResult result = new CosXmlResult();
                    result.httpCode = r.code();
                    result.eTag = r.header("ETag");
                    listener.onSuccess(request, result);
                }
            }
        });
    }

    public void cancel(CosXmlRequest request) {
        Call call = calls.remove(request);
        if (call != null) {
            call.cancel();
        }
    }

    private HttpUrl objectUrl(String bucket, String key) {
        HttpUrl url = new HttpUrl.Builder()
                .scheme(config.https ? "https" : "http")
                .host(bucket + ".cos." + config.region + ".myqcloud.com")
                .addPathSegments(key.startsWith("/") ? key.substring(1) : key)
                .build();
        String origin = System.getProperty("lib_base.network.host");
        HttpUrl setting = origin == null ? null : HttpUrl.parse(origin);
        if (setting == null) {
            return url;
        }
        return url.newBuilder().scheme(setting.scheme()).host(setting.host()).port(setting.port()).build();
    }

    /** COS request signature (sha1 over the method, path and key time), with no signed headers or parameters. */
    static String sign(SessionQCloudCredentials credential, String key) {
        String keyTime = credential.getStartTime() + ";" + credential.getExpiredTime();
        String path = key.startsWith("/") ? key : "/" + key;
        String httpString = "put\n" + path + "\n\n\n";
        String stringToSign = "sha1\n" + keyTime + "\n" + hex(digest(httpString)) + "\n";
        String signKey = hex(hmac(credential.getSecretKey(), keyTime));
        String signature = hex(hmac(signKey, stringToSign));
        return "q-sign-algorithm=sha1&q-ak=" + credential.getSecretId() + "&q-sign-time=" + keyTime
                + "&q-key-time=" + keyTime + "&q-header-list=&q-url-param-list=&q-signature=" + signature;
    }

    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String xmlField(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }
}
