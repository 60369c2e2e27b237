/*
 * Stand-in for the LY ad SDK's request signer (the vendor SDK is not served here): the MD5 of the text, in hex.
 */
package cj.mobile.lysdk.request;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class TokenSigner {
	private TokenSigner() {}

	public static String sign(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
