/*
 * Field annotation with an optional string value, kept in class files but not visible to runtime
 * reflection.
 */
package com.google.android.exoplayer2.source.hls.p2p.task;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 仅在类中的 TaskThread 字段上使用。
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.CLASS)
public @interface TaskThreadTarget {
  String value() default "";
}
