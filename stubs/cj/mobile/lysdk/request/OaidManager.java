/*
 * Stand-in for the LY ad SDK's OAID state (the vendor SDK is not served here): the host's controller and the
 * OAIDs the SDK collected itself ("media" and "vendor"), with whether each is still being fetched.
 */
package cj.mobile.lysdk.request;

import cj.mobile.lysdk.LYSDKController;

public final class OaidManager {
	public static volatile LYSDKController controller;
	public static volatile String mediaOaid;
	public static volatile String vendorOaid;
	public static volatile boolean mediaPending;
	public static volatile boolean vendorPending;
	public static volatile boolean oaidTimedOut;
	public static volatile long oaidWaitMs;

	private OaidManager() {}

	public static LYSDKController hostApiController() {
		return controller;
	}

	/** Non-empty and not the all-zero id a device gives when ad tracking is limited. */
	public static boolean isValid(String oaid) {
		return oaid != null && !oaid.replace("0", "").replace("-", "").trim().isEmpty();
	}

	/** The OAID a request carries: the host's, else the media one, else the vendor one. */
	public static Snapshot snapshot() {
		String host = null;
		try { if (controller != null) host = controller.getDevOaid(); } catch (Throwable ignored) {}
		if (isValid(host)) return new Snapshot(host, "HOST");
		if (isValid(mediaOaid)) return new Snapshot(mediaOaid, "MSA");
		if (isValid(vendorOaid)) return new Snapshot(vendorOaid, "VENDOR");
		return new Snapshot(null, "NONE");
	}

	public static final class Snapshot {
		public final String oaid;
		public final String source;

		Snapshot(String oaid, String source) {
			this.oaid = oaid;
			this.source = source;
		}
	}
}
