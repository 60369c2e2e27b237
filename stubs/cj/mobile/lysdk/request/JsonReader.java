/*
 * Stand-in for the LY ad SDK's JSON helper (the vendor SDK is not served here).
 */
package cj.mobile.lysdk.request;

import org.json.JSONObject;

public final class JsonReader {
	private JsonReader() {}

	/** The key's text, or def when obj is null or the key is missing or empty. */
	public static String getOrDefault(JSONObject obj, String key, String def) {
		if (obj == null) return def;
		String value = obj.optString(key, "");
		return value.isEmpty() ? def : value;
	}
}
