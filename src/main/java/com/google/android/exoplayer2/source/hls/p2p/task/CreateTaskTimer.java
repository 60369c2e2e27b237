/*
 * Field annotation with timer settings, kept in class files but not visible to reflection.
 */
package com.google.android.exoplayer2.source.hls.p2p.task;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.CLASS)
public @interface CreateTaskTimer {
  boolean isStart() default false;

  /**
   * TaskTimer.Start rejects negative delays such as this default.
   */
  long delayMs() default -1;

  long intervalMs() default 0;
}
