package com.google.android.exoplayer2.source.hls;

import x6.c0_2;

/**
 * Declares no members, so implementing it adds no methods; it carries only this annotation.
 */
@c0_2
public interface v_2 {
}
