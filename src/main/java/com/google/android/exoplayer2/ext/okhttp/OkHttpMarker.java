package com.google.android.exoplayer2.ext.okhttp;

import x6.c0_2;

/**
 * Empty interface that carries only the c0_2 annotation.
 */
@c0_2
public interface OkHttpMarker {}
