package cj.mobile.lysdk.request;

import android.os.CountDownTimer;

/**
 * Skip-button countdown: ticks every 250ms, keeps the remaining time in the holder
 * and triggers the skip action when finished.
 */
public final class SkipCountDownTimer extends CountDownTimer {
	public final SkipViewHolder holder;
	public SkipCountDownTimer(SkipViewHolder holder, long offsetMs) {
		super(offsetMs, 250);
		this.holder = holder;
	}
	@Override public void onTick(long millisUntilFinished) {
		holder.remainingMs[0] = millisUntilFinished;
		// Shows whole seconds rounded up, e.g. 2600ms shows 3. Exactly 1000ms still shows 2.
		holder.skipButton.setText("跳过 " + ((millisUntilFinished / 1000) + 1));
	}
	@Override public void onFinish() {
		holder.remainingMs[0] = 0;
		holder.skipButton.setText("跳过");
		// Finishing the countdown triggers the skip without a tap.
		SkipAction.skip(holder.owner.action);
	}
}
