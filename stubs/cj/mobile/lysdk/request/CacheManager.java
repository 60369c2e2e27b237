/*
 * Stand-in for the LY ad SDK's ad cache (the vendor SDK is not served here): ads kept per slot id.
 */
package cj.mobile.lysdk.request;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class CacheManager {
	public static final CacheManager INSTANCE = new CacheManager();

	private final Map<String, JSONObject> ads = new ConcurrentHashMap<>();

	private CacheManager() {}

	public void clear() {
		ads.clear();
	}
}
