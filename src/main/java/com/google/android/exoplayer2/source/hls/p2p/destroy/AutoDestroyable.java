package com.google.android.exoplayer2.source.hls.p2p.destroy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//注解加在类/接口/枚举上
/**
 * 类注解。
 * 标记需要自动销毁的类，销毁入口为 IAutoDestroyable.AutoDestroy()。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface AutoDestroyable {
}
