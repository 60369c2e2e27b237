/*
 * Stand-in for the LY ad SDK's init configuration (the vendor SDK is not served here): the two fields its
 * request layer reads.
 */
package cj.mobile.lysdk;

public class LYSDKConfig {
	public String appId = "";
	public boolean debug;
}
