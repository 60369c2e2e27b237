/*
 * Stand-in for the LY ad SDK's process state (the vendor SDK is not served here): the app context, the init
 * config, the bid floors per slot and the two compliance switches, as the host set them.
 */
package cj.mobile.lysdk.request;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cj.mobile.lysdk.LYSDKConfig;

public final class SdkContext {
	public static final SdkContext INSTANCE = new SdkContext();

	public volatile Context appContext;
	public volatile LYSDKConfig config;
	public volatile boolean personalizedAdAllowed = true;
	public volatile boolean shakeEnabled = true;
	public final Map<String, Integer> bidPrices = new ConcurrentHashMap<>();

	private SdkContext() {}

	/** The slot's bid floor, 0 when none was set. */
	public int bidPrice(String slotId) {
		Integer price = slotId != null ? bidPrices.get(slotId) : null;
		return price != null ? price : 0;
	}

	public boolean isPersonalizedAdAllowed() {
		return personalizedAdAllowed;
	}

	public boolean isShakeEnabled() {
		return shakeEnabled;
	}
}
