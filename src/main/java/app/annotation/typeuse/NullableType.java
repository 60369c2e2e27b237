package app.annotation.typeuse;

import ai.a0_2;
import ai.e;
import ai.e0_2;
import ai.h;
import ai.q;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.LiteralKind;
import org.checkerframework.framework.qual.TypeUseLocation;

/**
 * Marks that the indicated type is nullable and hence may be {@code null}.
 */
@a0_2(LiteralKind.NULL)
@e0_2({})
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@e(TypeUseLocation.LOWER_BOUND)
@h
@q
@Retention(RetentionPolicy.RUNTIME)
public @interface NullableType {}
