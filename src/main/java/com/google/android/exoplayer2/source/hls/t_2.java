package com.google.android.exoplayer2.source.hls;

import android.util.SparseArray;

import x6.o0;

/**
 * Lazily creates and caches one instance per key.
 */
public final class t_2 {
   public final SparseArray<o0> a = new SparseArray<>();

   /**
    * Each key gets one instance on first request; later calls return that same object until b()
    * empties the map.
    */
   public o0 a(int key) {
      o0 instance = a.get(key);
      if (instance == null) {
         instance = new o0(9223372036854775806L);
         a.put(key, instance);
      }
      return instance;
   }

   public void b() {
      a.clear();
   }
}
