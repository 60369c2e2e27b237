/*
 * Reports each segment that finished downloading but did not come over HTTP by posting one JSON
 * record per segment with OkHttp to an upload URL that the URL refresher supplies through
 * OnTrafficReportUrl. The peer-connection listener supplies the reporter's public IP through
 * OnLocalSrflxAddress. The failed-report queue and the IP are changed on the task thread. Public
 * methods called from other threads, including OkHttp callbacks, re-post themselves to that
 * thread. Failed or unsendable records are queued and resent when a new URL arrives or after a
 * fresh report succeeds. AutoDestroy marks the reporter released, unregisters it and cancels
 * in-flight calls.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.source.hls.p2p.destroy.IAutoDestroyable;
import com.google.android.exoplayer2.source.hls.p2p.task.AttachTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.InCurrentThread;
import com.google.android.exoplayer2.source.hls.p2p.task.PostTask;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskThread;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import zendelin.ZendeLin;

/**
 * Segment 下载上报.
 */
@AttachTaskThread
public class TrafficReporter implements IAutoDestroyable, PeerConnectionManager.Listener,
    TrafficReportUrlRefresher.Listener {

  /**
   * Queue cap: when 20 records are already queued, adding a 21st evicts the oldest, so the newest
   * 20 survive.
   */
  private final static int MAX_FAILED_REPORT_COUNT = 20;
  private final static MediaType TEXT_MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
  /**
   * Bound to the looper of the thread running the constructor; segment callbacks assert they run
   * on it, and the queue and IP mutators hop onto it.
   */
  private TaskThread taskThread_;
  private final PeerConnectionManager peerConnectionManager_;
  /**
   * SimpleDateFormat is not thread-safe; it is only used inside BuildSegmentDownloadSuccessJson,
   * which asserts it is on the task thread.
   */
  private final SimpleDateFormat accessTimeFormat_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
      Locale.US);
  /**
   * HTTP/2 is preferred when the server supports it, with HTTP/1.1 as the fallback.
   */
  private final OkHttpClient okHttpClient_ = new OkHttpClient.Builder()
      .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1)).build();
  private final LinkedList<String> failedReports_ = new LinkedList<>();
  private final TrafficReportUrlRefresher urlRefresher_;
  /**
   * Written by AutoDestroy and read on the task thread; volatile makes the release visible there
   * without locking.
   */
  private volatile boolean released_;
  /**
   * Stays empty until the first OnTrafficReportUrl; while empty, every record goes to the failed
   * queue instead of the network.
   */
  private String uploadUrl_ = "";
  private String topicId_;
  private String uid_;
  String referer_;
  String ip_;
  private String zbid_;

  public TrafficReporter(ZendeLin zendeLin, SegmentManager segmentManager,
      PeerConnectionManager pcm) {
    if (taskThread_ == null) {
      taskThread_ = new TaskThread(Looper.myLooper());
    }
    peerConnectionManager_ = pcm;
    urlRefresher_ = new TrafficReportUrlRefresher(
        zendeLin.appNorvoViaConfig_.p2pTrafficUploadUrl, okHttpClient_, this);
    topicId_ = zendeLin.topicId;
    uid_ = zendeLin.userId + "";
    referer_ = "app_p2p_engine";
    segmentManager.AddHandler(new SegmentManager.Handler() {
      @Override
      public void OnSegmentEvent(Segment segment, SegmentManager.SegmentEvent event) {
        // Only segments delivered without HTTP (isDownloadFromHttp_ false) produce a report.
        if (event == SegmentManager.SegmentEvent.DOWNLOAD_SUCCESSS
            && segment.isDownloadFromHttp_ == false) {
          OnSegmentDownloadSuccess(segment);
        }
      }
    });
    // Registration feeds OnLocalSrflxAddress, which is the only source of ip_.
    pcm.AddListener(this);
  }

  @InCurrentThread
  private String BuildSegmentDownloadSuccessJson(Segment segment) {
    taskThread_.AssertInCurrentThread();
    try {
      String url = segment.segmentInfo_.url;
      if (url == null) {
        url = "";
      }
      JSONObject json = new JSONObject();
      // zb_id and major_id come from the query of the current upload URL, e.g.
      // "...?zb_id=7&major_id=3" yields "7" and "3". A record built before any URL arrives keeps
      // "" for both, even when it is resent later.
      json.put("zb_id", ParseZbId(uploadUrl_));
      json.put("type", 0);
      json.put("major_id", ParseMajorId(uploadUrl_));
      json.put("access_time", accessTimeFormat_.format(new Date()));
      json.put("traffic_size", segment.GetDataSize());
      // Status is fixed at 200 because only successful downloads reach this builder.
      json.put("status", 200);
      json.put("url", url);
      json.put("uid", uid_);
      // If no address has arrived yet, ip_ is null, and org.json's put with a null value leaves
      // the "ip" key out.
      json.put("ip", ip_);
      json.put("domain", ParseDomain(url));
      json.put("referer", referer_);
      json.put("response_time", segment.GetDownloadTime());
      return json.toString();
    } catch (JSONException e) {
      Logger.logE(
          "traffic reporter build json failed",
          "error:" + e.getMessage()
          );
      // The empty string is still handed to Post, so it is sent or queued like any other record.
      return "";
    }
  }

  private boolean HasValidUploadUrl() {
    return !uploadUrl_.isEmpty();
  }

  private void LogReportFailed(String reason) {

    // When this label is open, both the error log and the failure counter are skipped.
    if (XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.NOT_LOG_TRIFFIC_REPORTER_ERROR_LOG)) {
      return;
    }

    Logger.logE("traffic report failed", reason);
    Logger.logSI("p2p_traffic_report_f", 1);
  }

  private static String ParseDomain(String url) {
    try {
      // getHost returns null for relative or empty strings, which maps to "".
      String domain = Uri.parse(url).getHost();
      if (domain == null) {
        return "";
      }
      return domain;
    } catch (RuntimeException e) {
      Logger.logW(
          "traffic parse domain failed",
          "url:" + url,
          "error:" + e.getMessage()
          );
      return "";
    }
  }

  private String ParseMajorId(String url) {
    return ParseQueryParameter(url, "major_id");
  }

  private static String ParseQueryParameter(String url, String parameter) {
    try {
      String param = Uri.parse(url).getQueryParameter(parameter);
      if (param == null) {
        return "";
      }
      return param;
    } catch (RuntimeException e) {
      Logger.logW(
          "traffic parse query failed",
          "key:" + parameter,
          "url:" + url,
          "error:" + e.getMessage()
          );
      return "";
    }
  }

  private String ParseZbId(String url) {
    return ParseQueryParameter(url, "zb_id");
  }

  private void PostToUploadUrl(final String json, String url, final boolean retryOnSuccess) {

    // Body is the JSON plus a trailing newline, sent as text/plain.
    Request request = new Request.Builder()
        .url(url)
        .post(RequestBody.create(json + "\n", TEXT_MEDIA_TYPE))
        .build();
    // Callbacks run on OkHttp dispatcher threads, which is why the queue is only touched through
    // AddFailedReport and RetryFailedReports, which re-post to the task thread.
    okHttpClient_.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        AddFailedReport(json);
        LogReportFailed("error:" + e.getMessage());
      }

      @Override
      public void onResponse(Call call, Response response) {
        final boolean isSuccess = response.isSuccessful();
        final int code = response.code();
        // Only the status is needed, so the response is closed before logging to release the
        // connection.
        response.close();
        Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.TRIFFIC_REPORTER_LOG).logI(
            "url:" + uploadUrl_,
            "code:" + code,
            "json:" + json.toString()
            );
        if (isSuccess) {
          // Fresh reports pass true and resends pass false, so one success drains the queue once
          // and resends do not set off further drains.
          if (retryOnSuccess) {
            RetryFailedReports();
          }
          Logger.logSI("p2p_traffic_report_s", 1);
          return;
        }

        // Non-2xx responses are queued the same way as network failures.
        AddFailedReport(json);
        LogReportFailed("code:" + code);
      }
    });
  }

  //region 跨线程调用

  @PostTask
  public void AddFailedReport(String json) {
    if (taskThread_ == null) {
      return;
    }
    if (taskThread_.IsCurrentThread() == false) {
      taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.TrafficReporter.AddFailedReport",
          () -> AddFailedReport(json));
      return;
    }
    if (released_ == true) {
      return;
    }
    // Evicts from the front until there is room, keeping at most MAX_FAILED_REPORT_COUNT entries.
    while (failedReports_.size() >= MAX_FAILED_REPORT_COUNT) {
      failedReports_.removeFirst();
    }
    failedReports_.addLast(json);
  }

  @Override
  public synchronized void AutoDestroy() {
    // A second call returns at once; synchronized keeps concurrent callers from interleaving.
    if (autoDestroyStarted) {
      return;
    }
    autoDestroyStarted = true;

    if (autoDestroyed) {
      if (taskThread_ != null) {
        taskThread_.AutoDestroy();
      }
      return;
    }
    autoDestroyed = true;

    // Set first so that tasks already queued on the task thread, and callbacks re-posted there,
    // drop their work.
    released_ = true;
    peerConnectionManager_.RemoveListener(this);
    urlRefresher_.AutoDestroy();
    failedReports_.clear();
    // Calls cancelled here report through onFailure, whose AddFailedReport then finds released_
    // set and discards the record.
    okHttpClient_.dispatcher().cancelAll();
    if(taskThread_!=null) {
      taskThread_.AutoDestroy();
    }
    if (taskThread_ != null) {
      taskThread_.AutoDestroy();
    }

  }

  @Override
  public void OnLocalSrflxAddress(String address) {
    SetIp(address);
  }

  @InCurrentThread
  public void OnSegmentDownloadSuccess(Segment segment) {
    taskThread_.AssertInCurrentThread();
    if (released_ == true) {
      return;
    }
    if (segment == null || segment.segmentInfo_ == null) {
      return;
    }

    // retryOnSuccess is true here, so a success also resends whatever is queued.
    Post(BuildSegmentDownloadSuccessJson(segment));
  }

  @Override
  public void OnTrafficReportUrl(String url, long reportInterval) {
    uploadUrl_ = url;
    // Queued records, including ones queued because the URL was empty, are resent to the new URL.
    RetryFailedReports();
  }

  @Override
  public void OnPeerConnectionConnected(PeerConnection pc) {
  }

  @PostTask
  public void RetryFailedReports() {
    if (taskThread_ != null) {
      if (taskThread_.IsCurrentThread() == false) {
        taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.TrafficReporter.RetryFailedReports",
            this::RetryFailedReports);
        return;
      }
      if (released_ == true) {
        return;
      }
      if (failedReports_.isEmpty() == true) {
        return;
      }
      // The queue is copied and cleared first, because Post with an empty URL calls
      // AddFailedReport directly on this thread, which would otherwise change the list during
      // iteration.
      List<String> reports = new LinkedList<>(failedReports_);
      failedReports_.clear();
      for (String json : reports) {
        Post(json, false);
      }
    }
  }

  @PostTask
  public void SetIp(String ip) {
    if (taskThread_ != null) {
      if (taskThread_.IsCurrentThread() == false) {
        taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.TrafficReporter.SetIp",
            () -> SetIp(ip));
        return;
      }
      if (released_ == true) {
        return;
      }
      // 更新IP, 如果IP为空, 则不更新.
      if (ip == null || ip.isEmpty() == true) {
        return;
      }
      ip_ = ip;
    }
  }

  private void Post(String json, boolean retryOnSuccess) {
    // With no URL the record is kept for the next OnTrafficReportUrl instead of being sent.
    if (!HasValidUploadUrl()) {
      AddFailedReport(json);
      LogReportFailed("reason:upload url is invalid");
      return;
    }
    PostToUploadUrl(json, uploadUrl_, retryOnSuccess);
  }
  @InCurrentThread
  private void Post(String json) {
    taskThread_.AssertInCurrentThread();
    Post(json, true);
  }

  private boolean autoDestroyed;
  private boolean autoDestroyStarted;
}
