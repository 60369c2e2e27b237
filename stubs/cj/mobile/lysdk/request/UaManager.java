/*
 * Stand-in for the LY ad SDK's user-agent and device-info state (the vendor SDK is not served here). ua is set
 * once the WebView user agent is known; uaReady is true while that warm-up runs, and latch opens when it ends.
 */
package cj.mobile.lysdk.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public final class UaManager {
	public static volatile String ua;
	public static volatile boolean uaReady;
	public static final CountDownLatch latch = new CountDownLatch(1);
	public static volatile String appName;
	public static volatile JSONObject envInfo;

	private UaManager() {}

	/** oaidSrc[0] gets where the OAID came from: HOST, MSA, VENDOR or NONE. */
	public static JSONObject buildDeviceInfo(Context ctx, String[] oaidSrc, String requestId) throws JSONException {
		OaidManager.Snapshot oaid = OaidManager.snapshot();
		oaidSrc[0] = oaid.source;
		JSONObject device = new JSONObject();
		device.put("ua", ua != null ? ua : String.valueOf(System.getProperty("http.agent")));
		device.put("os", "android");
		device.put("osVersion", Build.VERSION.RELEASE);
		device.put("brand", Build.BRAND);
		device.put("model", Build.MODEL);
		device.put("oaid", oaid.oaid != null ? oaid.oaid : JSONObject.NULL);
		return device;
	}

	public static JSONObject buildNetworkInfo(Context ctx) throws JSONException {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		JSONObject network = new JSONObject();
		network.put("connected", info != null && info.isConnected());
		network.put("type", info != null ? info.getTypeName() : "NONE");
		return network;
	}
}
