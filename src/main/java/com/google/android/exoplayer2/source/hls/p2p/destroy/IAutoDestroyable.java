package com.google.android.exoplayer2.source.hls.p2p.destroy;

/**
 * 可销毁对象的接口：
 * 默认是空实现，实现类在 AutoDestroy() 中释放自身资源。
 */
public interface IAutoDestroyable {
  /**
   * Default does nothing. TaskThread and TaskTimer override it so that repeated calls return
   * early.
   */
  default void AutoDestroy() {
  }
}
