/*
 * Stand-in for the LY ad SDK's request callback (the vendor SDK is not served here): told the route's answer or
 * why there is none.
 */
package cj.mobile.lysdk.request;

import org.json.JSONObject;

public interface AdCallback {
	void onSuccess(JSONObject response);

	void onError(int code, String message);
}
