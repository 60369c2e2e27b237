/*
 * Method annotation with an optional string value; class retention keeps it out of runtime
 * reflection.
 */
package com.google.android.exoplayer2.source.hls.p2p.task;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface PostTask {
  String value() default "";
}
