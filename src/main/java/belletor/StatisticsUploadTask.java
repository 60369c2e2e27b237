/*
 * Queues serialized records and sends them one at a time on a dedicated worker thread through an
 * ESUploader. upload serializes a record, appends it under the worker's mutex and schedules
 * uploadOne. uploadOne takes the oldest record and sends it outside the lock; on failure it puts
 * the record back at the head and backs off. start must be called before upload or getInnerDrop,
 * since it creates the thread.
 */
package belletor;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StatisticsUploadTask {
    private Thread thread;
    private List<String> records = new LinkedList<String>();
    private int retry = 0;
    private long innerDrop = 0;
    private String tag;
    private ESUploader uploader;

    public StatisticsUploadTask(String tag, ESUploader uploader) {
        this.tag = tag;
        this.uploader = uploader;
    }

    /**
     * Scheduled once per upload and again after each send that leaves records behind; a run that
     * finds the queue empty just returns.
     */
    private void uploadOne() {
        String data;
        thread.mutex().lock();
        try {
            if (records.isEmpty()) {
                return;
            }
            data = records.remove(0);
        } finally {
            thread.mutex().unlock();
        }

        // Sent without holding the lock, so upload can keep appending during the network call.
        boolean sendSuccess = uploader.sendJsonPost(data);

        int delay = 0;
        boolean isEmpty;
        thread.mutex().lock();
        try {
            if (sendSuccess) {
                retry = 0;
            } else {
                // The backoff grows 1, 2, 3 seconds and then stays at 3 until a send succeeds,
                // which resets it to 0.
                ++retry;
                if (retry > 3) {
                    retry = 3;
                }
                // Reinserted at the head so the record keeps its place and is the next one
                // retried.
                records.add(0, data);
                delay = retry;
            }

            isEmpty = records.isEmpty();
        } finally {
            thread.mutex().unlock();
        }

        if (delay > 0) {
            NativeLog.d(tag, "sleep:"+delay+" seconds and retry later");
            try {
                // The sleep blocks the worker thread, delaying every task queued on it.
                TimeUnit.SECONDS.sleep(delay);
            } catch (InterruptedException e) {
                java.lang.Thread.currentThread().interrupt();
            }
        }

        if (!isEmpty) {
            thread.addTask(()->{uploadOne();});
        }
    }

    public long getInnerDrop() {
        thread.mutex().lock();
        long ret = innerDrop;
        thread.mutex().unlock();
        return ret;
    }

    public void start() {
        thread = new Thread(tag + "_network_thread");
        thread.start();
    }

    public void stop() {
        thread.stop();
    }

    public void upload(Object record) {
        String json = uploader.serialize(record);

        thread.mutex().lock();
        try {
            final long keepCount = 10;
            // For example, with 12 records queued diff is 2: the two oldest are dropped and added
            // to innerDrop, then the new one is appended, leaving 11.
            long diff = records.size() - keepCount;
            if (diff > 0) {
                innerDrop += diff;
                NativeLog.w(tag, String.format("records count of %s is %d, should be less than 3, keep last 3",
                        tag, records.size()));
                for (long i = 0; i < diff; ++i) {
                    records.remove(0);
                }
            }
            records.add(json);
        } finally {
            thread.mutex().unlock();
        }

        thread.addTask(()->{uploadOne();});
    }
}
