/*
 * Keeps one TimestampAdjuster per integer key, built by a(int) on first request and reused after
 * that; b() drops them all, so each key later gets a new one.
 */
package com.google.android.exoplayer2.source.hls;

import android.util.SparseArray;

import com.google.android.exoplayer2.util.TimestampAdjuster;

/**
 * Lazily creates and caches one instance per key.
 */
public final class t_2 {
   public final SparseArray<TimestampAdjuster> a = new SparseArray<>();

   public TimestampAdjuster a(int key) {
      TimestampAdjuster instance = a.get(key);
      if (instance == null) {
         instance = new TimestampAdjuster(9223372036854775806L);
         a.put(key, instance);
      }
      return instance;
   }

   public void b() {
      a.clear();
   }
}
