/*
 * Value-returning task; TaskThread.SendTask yields its result, or null if not run.
 */
package com.google.android.exoplayer2.source.hls.p2p.task;

/**
 * 类比标准库的 Callable
 **/
@FunctionalInterface
public interface TaskCallable<T> {
  T Run();
}
