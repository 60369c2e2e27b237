/*
 * Stand-in for the LY ad SDK's HTTP task (the vendor SDK is not served here): POSTs the JSON body through OkHttp
 * and hands the answer to its handler.
 */
package cj.mobile.lysdk.request;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class HttpTask implements Runnable {
	private static final OkHttpClient CLIENT = new OkHttpClient();
	private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

	private final String url;
	private final int timeoutMs;
	private final String body;
	private final ResponseHandler handler;

	public HttpTask(String url, int timeoutMs, String body, ResponseHandler handler) {
		this.url = url;
		this.timeoutMs = timeoutMs;
		this.body = body;
		this.handler = handler;
	}

	@Override
	public void run() {
		OkHttpClient client = CLIENT.newBuilder().callTimeout(Math.max(0, timeoutMs), TimeUnit.MILLISECONDS).build();
		Request request = new Request.Builder().url(url).post(RequestBody.create(body, JSON)).build();
		try (Response response = client.newCall(request).execute()) {
			handler.onResponse(response.code(), response.body() != null ? response.body().string() : "");
		} catch (Exception e) {
			handler.onFailure(e);
		}
	}
}
