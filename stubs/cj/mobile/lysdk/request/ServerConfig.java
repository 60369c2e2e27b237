/*
 * Stand-in for the LY ad SDK's server setting (the vendor SDK is not served here). The vendor's host is not known
 * here; the base url points at this machine until the host sets it.
 */
package cj.mobile.lysdk.request;

public final class ServerConfig {
	public static volatile String baseUrl = "http://127.0.0.1";

	private ServerConfig() {}
}
