/*
 * Stand-in for the LY ad SDK's logger (the vendor SDK is not served here): writes to logcat under "LYSDK".
 */
package cj.mobile.lysdk.request;

import android.util.Log;

public final class AdLogger {
	private static final String TAG = "LYSDK";
	public static volatile boolean debugEnabled;

	private AdLogger() {}

	public static void log(String msg) {
		Log.i(TAG, msg);
	}

	public static void log(String requestId, String tag, String msg) {
		Log.i(TAG, "[" + requestId + "][" + tag + "] " + msg);
	}

	/** An event of a request, as an event number and its key=value pairs. */
	public static void log(String requestId, int event, String kv) {
		Log.i(TAG, "[" + requestId + "][" + event + "] " + kv);
	}

	public static void trace(String msg) {
		if (debugEnabled) Log.d(TAG, msg);
	}

	public static void trace(String requestId, String tag, String msg) {
		if (debugEnabled) Log.d(TAG, "[" + requestId + "][" + tag + "] " + msg);
	}

	/** Pairs of key and value as "k1=v1 k2=v2". */
	public static String kv(Object... pairs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(pairs[i]).append('=').append(pairs[i + 1]);
		}
		return sb.toString();
	}

	/** The url as it is logged: without its query. */
	public static String resolveUrl(String url) {
		int q = url.indexOf('?');
		return q < 0 ? url : url.substring(0, q);
	}
}
