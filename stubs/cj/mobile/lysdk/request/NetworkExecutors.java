/*
 * Stand-in for the LY ad SDK's network threads (the vendor SDK is not served here).
 */
package cj.mobile.lysdk.request;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NetworkExecutors {
	public static final ExecutorService executor = Executors.newCachedThreadPool();

	private NetworkExecutors() {}
}
