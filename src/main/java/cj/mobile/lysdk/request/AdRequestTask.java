/*
 * Runs one ad request on the calling thread, then hands the network call to
 * NetworkExecutors.executor. It first waits, within bounds, for a self-collected OAID in the
 * shared static fields of OaidManager. It then waits on UaManager.latch for the UA, and only after
 * both waits does it build the JSON body. The body is serialized once, logged, and posted as an
 * HttpTask whose ResponseHandler receives the task start time and the submit time.
 * OaidManager.oaidTimedOut and oaidWaitMs are static, so they are reset at the start of every run
 * and are shared by any tasks running at once.
 */
package cj.mobile.lysdk.request;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import cj.mobile.lysdk.LYSDKConfig;
import cj.mobile.lysdk.LYSDKController;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告请求任务。等待 OAID 就绪门与 UA 就绪门后构建请求体，POST 到 /ads/cloud/route；
 * 返回后由 ResponseHandler 处理。
 */
public final class AdRequestTask implements Runnable {

	/**
	 * Immutable request parameters; timeoutMs bounds both readiness waits and is passed to
	 * HttpTask, and callback is handed on to ResponseHandler untouched.
	 */
	public final String requestId;
	public final String slotId;
	public final int timeoutMs;
	public final boolean preload;
	public final AdCallback callback;

	public AdRequestTask(String requestId, String slotId,
						   int timeoutMs,
						   boolean preload,
						   AdCallback callback) {
		this.requestId = requestId;
		this.slotId = slotId;
		this.timeoutMs = timeoutMs;
		this.preload = preload;
		this.callback = callback;
	}

	private static final String PROTOCOL_VERSION = "1";

	@Override
	public void run() {
		final long taskStartMs = SystemClock.elapsedRealtime();

		// OAID 就绪门：宿主未提供有效 OAID 时，在构建请求体前等待（最多 2s）SDK 自采的 OAID 到位；
		// 超时则按无 OAID 继续。
		long cap = Math.min(2000, timeoutMs);
		// Reset before each run so the wait diagnostics describe this request, not an earlier one.
		OaidManager.oaidTimedOut = false; OaidManager.oaidWaitMs = 0;
		{
			LYSDKController hc = OaidManager.hostApiController();
			String liveHost = null;
			// A null controller or a throwing getDevOaid both leave liveHost null, which is
			// treated the same as no host OAID.
			try { if (hc != null) liveHost = hc.getDevOaid(); } catch (Throwable ignored) {}
			boolean hostUsable = OaidManager.isValid(liveHost);
			if (!hostUsable) {
				// OAID 就绪门：接口开关已关闭(未启用 OAID)时无 OAID 可等，直接放行不空耗 2s。
				boolean enabled = true;
				// With no controller, collection counts as enabled; if isCanUseOaid throws, it
				// counts as disabled, so no wait happens.
				try { if (hc != null) enabled = hc.isCanUseOaid(); } catch (Throwable ignored) { enabled = false; }
				// 自采 OAID 已到位则视为已就绪，不等待。
				String realOaid = null;
				// The media OAID takes priority over the vendor OAID whenever both are valid.
				if (OaidManager.isValid(OaidManager.mediaOaid)) realOaid = OaidManager.mediaOaid;
				else if (OaidManager.isValid(OaidManager.vendorOaid)) realOaid = OaidManager.vendorOaid;
				// Waiting happens only when collection is enabled, no valid value exists yet, and
				// at least one collection is still pending; otherwise the body is built
				// immediately.
				if (enabled && realOaid == null && (OaidManager.mediaPending || OaidManager.vendorPending)) {
					long oaidWaitStart = SystemClock.elapsedRealtime();
					// With a negative timeoutMs, cap is negative, so the deadline equals the start
					// time, the loop never runs, and the request is recorded as timed out.
					long deadline = oaidWaitStart + Math.max(0, cap);
					boolean ready = false;
					boolean interrupted = false;
					while (SystemClock.elapsedRealtime() < deadline) {
						// The loop polls every 40ms. An interrupt stops it without setting ready
						// or oaidTimedOut, so oaidWaitMs stays 0.
						try { Thread.sleep(40); } catch (InterruptedException e) { interrupted = true; break; }
						realOaid = null;
						if (OaidManager.isValid(OaidManager.mediaOaid)) realOaid = OaidManager.mediaOaid;
						else if (OaidManager.isValid(OaidManager.vendorOaid)) realOaid = OaidManager.vendorOaid;
						if (realOaid != null) { ready = true; break; }
					}
					if (ready) {
						OaidManager.oaidWaitMs = SystemClock.elapsedRealtime() - oaidWaitStart;
						AdLogger.log("OAID 就绪门：自采就绪，等待 " + OaidManager.oaidWaitMs + "ms");
					} else if (!interrupted) {
						OaidManager.oaidTimedOut = true;
						OaidManager.oaidWaitMs = SystemClock.elapsedRealtime() - oaidWaitStart;
						AdLogger.log("OAID 就绪门：超时 " + cap + "ms 仍未就绪，按无 OAID 继续（后续就绪即命中）");
					}
				}
			}
		}

		// UA 就绪门：UA 尚未就绪且预热进行中时，在剩余请求预算内（最多 1500ms）等待预热完成；
		// 等不到就照常同步取。
		long elapsed = SystemClock.elapsedRealtime() - taskStartMs;  // OAID 等完的真实耗时
		// Example: with timeoutMs=1200 and an 800ms OAID wait, uaBudget = min(1500, 400) = 400.
		// With timeoutMs=5000 and a 2000ms wait, it is 1500.
		long uaBudget = Math.min(1500, timeoutMs - elapsed);  // 剩余预算内最多等这么久
		if (UaManager.ua == null && UaManager.uaReady && uaBudget > 0) {
			long uaWaitStart = SystemClock.elapsedRealtime();
			// The await result is ignored; UaManager.ua is read again afterwards to tell success
			// from timeout. An interrupt re-sets the thread's interrupt flag.
			try { UaManager.latch.await(uaBudget, TimeUnit.MILLISECONDS); }
			catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
			long uaWaited = SystemClock.elapsedRealtime() - uaWaitStart;
			AdLogger.log(UaManager.ua != null
					? ("UA 就绪门：等到真实 UA，等待 " + uaWaited + "ms（预热未算完，请求让路，未重复初始化 WebView）")
					: ("UA 就绪门：等待 " + uaWaited + "ms 仍未就绪（预算 " + uaBudget + "ms）→ 转同步取"));
		}

		// ---- 构建请求体开始计时（OAID/UA 就绪门等待不计在内）----
		long buildStart = SystemClock.elapsedRealtime();
		// One wall-clock value feeds both timeStamp and the apiToken input, so the two always
		// match.
		long ts = System.currentTimeMillis();
		final String[] oaidSrc = {"NONE"};
		JSONObject body = new JSONObject();
		Context ctx = SdkContext.INSTANCE.appContext;
		// Any exception inside this block skips the remaining puts, but the fields already added
		// are still serialized and sent.
		try {
			body.put("requestId", requestId);
			body.put("timeoutMs", 3000);
			body.put("httpsRequired", 1);
			body.put("sdkVersion", "1.0.6");
			body.put("protocolVersion", PROTOCOL_VERSION);
			body.put("publicKey", SdkKeys.publicKey);
			body.put("timeStamp", String.valueOf(ts));
			// The token signs the plain concatenation of publicKey, keySalt and the timestamp
			// string.
			body.put("apiToken", TokenSigner.sign(SdkKeys.publicKey + SdkKeys.keySalt + ts));

			LYSDKConfig cfg = SdkContext.INSTANCE.config;
			JSONObject appInfo = new JSONObject();
			appInfo.put("appId", cfg != null ? cfg.appId : "");
			// 应用名只解析一次并缓存：优先用应用的显示标签，取不到则用包名。
			String appName = UaManager.appName;
			// The result is cached in a static field even when it is the empty string produced
			// with no Context, so later requests do not retry.
			if (appName == null) {
				appName = "";
				if (ctx != null) {
					appName = ctx.getPackageName();
					try {
						PackageManager pm0 = ctx.getPackageManager();
						CharSequence lbl0 = pm0.getApplicationLabel(pm0.getApplicationInfo(appName, 0));
						if (lbl0 != null && lbl0.length() > 0) appName = lbl0.toString();
					} catch (Throwable ignored) {}
				}
				UaManager.appName = appName;
			}
			appInfo.put("name", appName);
			appInfo.put("packageName", ctx != null ? ctx.getPackageName() : "");
			appInfo.put("savePackageName", JSONObject.NULL);
			String versionName = "";
			int versionCode = 0;
			try {
				// With a null Context, the NullPointerException is caught here, leaving version ""
				// and versionCode 0.
				versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			} catch (Exception ignored) {}
			try {
				versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
			} catch (Exception ignored) {}
			appInfo.put("version", versionName);
			appInfo.put("versionCode", String.valueOf(versionCode));
			appInfo.put("appstoreAppId", JSONObject.NULL);
			body.put("appInfo", appInfo);

			JSONArray impArr = new JSONArray();
			JSONObject imp = new JSONObject();
			int numPosId = 0;
			// Example: " 1024 " gives posId 1024, while "abc" or a null slotId gives 0.
			try { numPosId = Integer.parseInt(slotId.trim()); } catch (Exception ignored) {}
			imp.put("posId", numPosId);
			imp.put("adNum", 1);
			imp.put("bidPrice", String.valueOf(SdkContext.INSTANCE.bidPrice(slotId)));
			try {
				// If reading display metrics fails (including a null Context), width and height
				// fall back to 0.
				DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
				imp.put("width", dm.widthPixels);
				imp.put("height", dm.heightPixels);
			} catch (Exception e) {
				imp.put("width", 0);
				imp.put("height", 0);
			}
			imp.put("supportWx", false);
			impArr.put(imp);
			body.put("impInfo", impArr);

			// 设备、网络、环境信息仅在有 Context 时采集
			if (ctx != null) {
				// oaidSrc is passed in as a one-element array; whatever label it holds afterwards,
				// or "NONE", is what later logs report as the OAID source.
				body.put("deviceInfo", UaManager.buildDeviceInfo(ctx, oaidSrc, requestId));
				body.put("networkInfo", UaManager.buildNetworkInfo(ctx));
				// 环境信息：优先用缓存，缺失时本地同步构建
				JSONObject env = UaManager.envInfo;
				// The locally built envInfo is used only for this request and is not written back
				// to UaManager.envInfo.
				if (env == null) {
					env = EnvInfoBuilder.build(ctx);
				}
				body.put("envInfo", env);
			}

			JSONObject geo = new JSONObject();
			geo.put("coordinateType", 1);
			geo.put("latitude", JSONObject.NULL);
			geo.put("longitude", JSONObject.NULL);
			geo.put("address", "");
			body.put("geoInfo", geo);

			JSONObject ui = new JSONObject();
			ui.put("userId", JSONObject.NULL);
			ui.put("mobile", "");
			ui.put("age", 0);
			ui.put("gender", JSONObject.NULL);
			ui.put("interest", JSONObject.NULL);
			body.put("userInfo", ui);

			// 合规开关：不允许个性化广告 → personalizedAd=1；摇一摇 → 0/1
			SdkContext sc = SdkContext.INSTANCE;
			// The flag is inverted: personalized ads allowed sends 0, disallowed sends 1.
			body.put("personalizedAd", sc.isPersonalizedAdAllowed() ? 0 : 1);
			body.put("shakeEnabled", sc.isShakeEnabled() ? 1 : 0);
		} catch (Exception ignored) {}

		// The body is serialized once and reused for the length log, the debug summary and the
		// HTTP post.
		String body2 = body.toString();
		// ---- 构建请求体结束：比较 buildStart 与 taskStartMs 即知就绪门等待耗时 ----
		AdLogger.log(requestId, "PERF", "buildRequest(设备信息采集,预计算命中应<5ms) 耗时 "
				+ (SystemClock.elapsedRealtime() - buildStart) + "ms；就绪门(OAID+UA)等待 "
				+ (buildStart - taskStartMs) + "ms");

		// ======== 请求发出那一刻的 OAID 状态快照；没 OAID 时显式标 ⚠ ========
		{
			String sLbl = oaidSrc[0];
			// Any label other than VENDOR, MSA or HOST, including the initial NONE, produces the
			// missing-OAID warning.
			String sDesc = "VENDOR".equals(sLbl) ? "SDK自采·厂商直连"
					: "MSA".equals(sLbl) ? "SDK自采·免证书本地服务"
					: "HOST".equals(sLbl) ? "媒体传入" : null;
			String oaidPart;
			if (sDesc == null) {
				oaidPart = "OAID=无 ⚠ 该次会被 ADX 以「广告身份不能为空」拒绝（是否关了自采又没传值？见 LYSDKController.isCanUseOaid/getDevOaid）";
			} else {
				String oidVal = OaidManager.snapshot().oaid;
				// Example: a 36-character OAID shows its first 8 characters, "…", and its last 4.
				// A value shorter than 12 characters shows nothing.
				String oidShow = (oidVal != null && oidVal.length() >= 12)
						? oidVal.substring(0, 8) + "…" + oidVal.substring(oidVal.length() - 4) : "";
				oaidPart = "OAID=" + sLbl + "(" + sDesc + ") " + oidShow;
			}
			AdLogger.trace(requestId, "REQ", "请求已发出  slot=" + slotId + "  " + oaidPart);
		}

		// ======== POST /ads/cloud/route ========
		String url = ServerConfig.baseUrl + "/ads/cloud/route";
		AdLogger.log(requestId, "REQ", "POST " + AdLogger.resolveUrl(url)
				+ "  bodyLen=" + body2.length()
				+ "  oaid来源=" + oaidSrc[0]
				+ "  timeout=" + timeoutMs + "ms");
		AdLogger.log(requestId, 1, AdLogger.kv("slotId", slotId, "oaidSource", oaidSrc[0], "bidPrice", SdkContext.INSTANCE.bidPrice(slotId), "timeoutMs", timeoutMs, "preload", preload ? 1 : 0, "pa", SdkContext.INSTANCE.isPersonalizedAdAllowed() ? 0 : 1));
		// debug 配置下输出请求摘要，超长时分段打印。
		if (SdkContext.INSTANCE.config != null && SdkContext.INSTANCE.config.debug) {
			String dump;
			try {
				// The summary re-parses the serialized string, so it shows exactly what will be
				// sent. A parse failure only changes the logged text.
				JSONObject rb = new JSONObject(body2);
				JSONObject ai = rb.optJSONObject("appInfo");
				JSONArray ia = rb.optJSONArray("impInfo");
				JSONObject im0 = ia != null ? ia.optJSONObject(0) : null;
				dump = "摘要 | 应用=" + JsonReader.getOrDefault(ai, "name", "(空)")
						+ " | 包名=" + JsonReader.getOrDefault(ai, "packageName", "(空)")
						+ " | appId=" + JsonReader.getOrDefault(ai, "appId", "(空)")
						+ " | posId=" + (im0 != null ? im0.optInt("posId", 0) : 0);
			} catch (Exception e) { dump = "摘要 | 生成失败（不影响请求）: " + e; }
			// Logcat output needs both config.debug and AdLogger.debugEnabled.
			if (AdLogger.debugEnabled) {
				AdLogger.trace("LYSDK-REQ " + dump);
				final int CHUNK = 3000;
				if (dump.length() <= CHUNK) {
					Log.d("LYSDK-REQ", dump);
				} else {
					// Example: a 7000-character dump gives parts = (7000 + 2999) / 3000 = 3,
					// covering 0–3000, 3000–6000 and 6000–7000.
					int parts = (dump.length() + CHUNK - 1) / CHUNK;
					for (int i = 0, p = 1; i < dump.length(); i += CHUNK, p++) {
						Log.d("LYSDK-REQ", "[" + p + "/" + parts + "] " + dump.substring(i, Math.min(dump.length(), i + CHUNK)));
					}
				}
			}
		}
		// Taken just before submission and passed to ResponseHandler together with taskStartMs.
		long submitMs = SystemClock.elapsedRealtime();
		NetworkExecutors.executor.submit(new HttpTask(
				url, timeoutMs, body2,
				new ResponseHandler(requestId, submitMs, callback, taskStartMs)));
	}
}
