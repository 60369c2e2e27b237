/*
 * Stand-in for the LY ad SDK's account keys (the vendor SDK is not served here). They come from the vendor with an
 * account; none are made here, so both stay empty until the host sets them.
 */
package cj.mobile.lysdk.request;

public final class SdkKeys {
	public static volatile String publicKey = "";
	public static volatile String keySalt = "";

	private SdkKeys() {}
}
