/*
 * Creates OkHttp-backed HTTP data sources whose settings are fixed when the factory is built.
 * Every constructor fills four final fields: the call factory, an optional user agent, an optional
 * transfer listener and an optional cache control. The base factory calls createDataSourceInternal
 * with its default request properties, and each call returns a new source built from those
 * settings.
 */
package com.google.android.exoplayer2.ext.okhttp;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import okhttp3.CacheControl;
import okhttp3.Call;

import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * An {@link HttpDataSource.BaseFactory} that produces {@link OkHttpDataSource} instances.
 */
@Deprecated
public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    public final Call.Factory callFactory;
    @Nullable
    public final String userAgent;
    @Nullable
    public final TransferListener transferListener;
    @Nullable
    public final CacheControl cacheControl;

    public OkHttpDataSourceFactory(Call.Factory callFactory) {
        this(callFactory, null, null, null);
    }

    public OkHttpDataSourceFactory(Call.Factory callFactory, @Nullable String userAgent) {
        this(callFactory, userAgent, null, null);
    }

    public OkHttpDataSourceFactory(
            Call.Factory callFactory, @Nullable String userAgent, @Nullable CacheControl cacheControl) {
        this(callFactory, userAgent, null, cacheControl);
    }

    public OkHttpDataSourceFactory(
            Call.Factory callFactory,
            @Nullable String userAgent,
            @Nullable TransferListener transferListener) {
        this(callFactory, userAgent, transferListener, null);
    }

    /**
     * The four shorter constructors all delegate here, passing null for the user agent, listener
     * or cache control they leave out.
     */
    public OkHttpDataSourceFactory(
            Call.Factory callFactory,
            @Nullable String userAgent,
            @Nullable TransferListener transferListener,
            @Nullable CacheControl cacheControl) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.transferListener = transferListener;
        this.cacheControl = cacheControl;
    }

    @Override
    public OkHttpDataSource createDataSourceInternal(
            HttpDataSource.RequestProperties defaultRequestProperties) {
        // The same call factory, user agent and cache control references go into every source this
        // factory creates.
        OkHttpDataSource dataSource =
                new OkHttpDataSource(callFactory, userAgent, cacheControl, defaultRequestProperties);
        // A null listener is skipped, so sources get a listener only when one was given to the
        // constructor.
        if (transferListener != null) {
            dataSource.addTransferListener(transferListener);
        }
        return dataSource;
    }

}
