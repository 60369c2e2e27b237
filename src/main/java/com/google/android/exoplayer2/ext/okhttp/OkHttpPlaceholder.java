/*
 * Declares an empty final class with no members.
 */
package com.google.android.exoplayer2.ext.okhttp;

public final class OkHttpPlaceholder {}
