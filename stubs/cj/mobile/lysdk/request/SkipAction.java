/*
 * Stand-in for the LY ad SDK's skip action (the vendor SDK is not served here): runs the ad's skip action.
 */
package cj.mobile.lysdk.request;

public final class SkipAction {
	private SkipAction() {}

	public static void skip(Runnable action) {
		if (action != null) action.run();
	}
}
