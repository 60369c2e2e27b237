package belletor;

/**
 * Sends upload records to the log server; StatisticsUploadTask retries a failed send.
 */
public interface ESUploader {
    String serialize(Object record);

    boolean sendJsonPost(String data);
}
