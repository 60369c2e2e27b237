package com.google.android.exoplayer2.source.hls.p2p.destroy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段注解。
 * 标记所属 @AutoDestroyable 类中需要清理的资源字段。
 * 清理顺序通过 order() 设置。
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.CLASS)
public @interface AutoDestroy {
	/**
	 * Cleanup order per field. CLASS retention keeps this in class files but hides it from runtime
	 * reflection.
	 */
	int order() default 0;//默认是 0
}
