/*
 * Stand-in for the LY ad SDK's splash skip-button holder (the vendor SDK is not served here): the button, the time
 * left and the ad that owns them.
 */
package cj.mobile.lysdk.request;

import android.widget.TextView;

public final class SkipViewHolder {
	public final long[] remainingMs = new long[1];
	public final TextView skipButton;
	public final Owner owner;

	public SkipViewHolder(TextView skipButton, Owner owner) {
		this.skipButton = skipButton;
		this.owner = owner;
	}

	/** The splash ad: what skipping it does. */
	public static final class Owner {
		public final Runnable action;

		public Owner(Runnable action) {
			this.action = action;
		}
	}
}
