/*
 * Marker annotation for types, kept in class files but not visible to runtime reflection.
 */
package com.google.android.exoplayer2.source.hls.p2p.task;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface AttachTaskThread {
}
