/*
 * Declares no members; it only carries the NonNullApi annotation.
 */
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.util.NonNullApi;

@NonNullApi
public interface v_2 {
}
