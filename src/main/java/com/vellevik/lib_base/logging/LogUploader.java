package com.vellevik.lib_base.logging;

import gi.k;
import gi.l;

import java.io.File;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Each method takes a Continuation, so from Kotlin both are suspend functions; uploadFile also
 * reports its result through the callback.
 */
public interface LogUploader {

    @l
    Object sendLog(@k Map<String, ? extends Object> data, @k String station, @k Continuation<? super Unit> continuation);

    @l
    Object uploadFile(@k File file, @k String name, @k Function1<? super UploadResult, Unit> callback, @k Continuation<? super UploadResult> continuation);
}
