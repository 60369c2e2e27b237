/*
 * Stand-in for the LY ad SDK's response handling (the vendor SDK is not served here): parses the route's answer,
 * applies a device block when the answer asks for one, and tells the callback.
 */
package cj.mobile.lysdk.request;

import android.os.SystemClock;

import org.json.JSONObject;

public final class ResponseHandler {
	private final String requestId;
	private final long submitMs;
	private final AdCallback callback;
	private final long taskStartMs;

	public ResponseHandler(String requestId, long submitMs, AdCallback callback, long taskStartMs) {
		this.requestId = requestId;
		this.submitMs = submitMs;
		this.callback = callback;
		this.taskStartMs = taskStartMs;
	}

	public void onResponse(int code, String body) {
		long now = SystemClock.elapsedRealtime();
		AdLogger.log(requestId, "RSP", "code=" + code + " http=" + (now - submitMs) + "ms total=" + (now - taskStartMs) + "ms");
		if (code != 200) {
			if (callback != null) callback.onError(code, "http " + code);
			return;
		}
		JSONObject res;
		try {
			res = new JSONObject(body);
		} catch (Exception e) {
			if (callback != null) callback.onError(-2, "bad response: " + e.getMessage());
			return;
		}
		if (DeviceBlock.applyBlock(res)) {
			if (callback != null) callback.onError(-3, DeviceBlock.blockReason);
			return;
		}
		if (callback != null) callback.onSuccess(res);
	}

	public void onFailure(Exception e) {
		AdLogger.log(requestId, "RSP", "failed: " + e);
		if (callback != null) callback.onError(-1, String.valueOf(e.getMessage()));
	}
}
