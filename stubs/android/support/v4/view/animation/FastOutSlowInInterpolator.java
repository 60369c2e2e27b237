/*
 * Stand-in for the support library's FastOutSlowInInterpolator (com.android.support, not served here), which
 * SmartRefreshLayout's MaterialHeader 2.1.0 (the newest served) still creates: androidx's interpolator under
 * the old name.
 */
package android.support.v4.view.animation;

public class FastOutSlowInInterpolator extends androidx.interpolator.view.animation.FastOutSlowInInterpolator {
}
