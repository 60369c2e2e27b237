/*
 * Each record is wrapped in an envelope carrying the log group, environment, topic, user and
 * stream ids. It is sent with the base class's post, and the authorization is fetched anew for
 * each send.
 */
package belletor;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POSTs each record to the cluster's log endpoint, authorized by the host app's current
 * authorization and labelled with who sent it.
 */
public class NewESUploader extends OldESUploader {
    private final String env;
    private final String topicId;
    private final String userId;
    private final String streamId;
    private final StringSupplier authorizationSupplier;
    private final String url;

    public NewESUploader(String logGroup, String env, String topicId, String userId, String streamId,
                         StringSupplier authorizationSupplier, String clusterDomain) {
        // The base server URL stays null, because sendJsonPost here posts to url instead.
        super(logGroup, null);
        this.env = env;
        this.topicId = topicId;
        this.userId = userId;
        this.streamId = streamId;
        this.authorizationSupplier = authorizationSupplier;
        this.url = clusterDomain != null && clusterDomain.contains("://") ? clusterDomain : "https://" + clusterDomain;
    }

    @Override
    public String serialize(Object record) {
        Map<String, Object> body = new LinkedHashMap<>();
        // tag is the log group handed to the base constructor.
        body.put("logGroup", tag);
        body.put("env", env);
        body.put("topicId", topicId);
        body.put("userId", userId);
        body.put("streamId", streamId);
        body.put("record", record);
        return new Gson().toJson(body);
    }

    @Override
    public boolean sendJsonPost(String data) {
        // get() runs on every send, so a changed authorization applies from the next upload on.
        return post(url, authorizationSupplier.get(), data);
    }
}
