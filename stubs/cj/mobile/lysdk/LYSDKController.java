/*
 * Stand-in for the LY ad SDK's host controller (the vendor SDK is not served here): the host app subclasses it to
 * hand in its own OAID and to switch the SDK's OAID use on or off.
 */
package cj.mobile.lysdk;

public abstract class LYSDKController {
	/** The OAID the host collected itself; null when it has none. */
	public String getDevOaid() {
		return null;
	}

	public boolean isCanUseOaid() {
		return true;
	}
}
