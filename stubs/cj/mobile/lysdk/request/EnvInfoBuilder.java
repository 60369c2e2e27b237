/*
 * Stand-in for the LY ad SDK's environment-info builder (the vendor SDK is not served here).
 */
package cj.mobile.lysdk.request;

import android.content.Context;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class EnvInfoBuilder {
	private EnvInfoBuilder() {}

	public static JSONObject build(Context ctx) throws JSONException {
		JSONObject env = new JSONObject();
		env.put("sdkInt", Build.VERSION.SDK_INT);
		env.put("language", Locale.getDefault().toLanguageTag());
		env.put("timeZone", TimeZone.getDefault().getID());
		return env;
	}
}
