package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.util.NonNullApi;

/**
 * Empty interface that carries only the NonNullApi annotation.
 */
@NonNullApi
public interface OkHttpMarker {}
