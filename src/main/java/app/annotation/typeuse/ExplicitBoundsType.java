package app.annotation.typeuse;

import ai.e0_2;
import ai.f0_2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.TypeUseLocation;

/**
 * Type-use qualifier applied to explicitly written lower and upper bounds.
 */
@e0_2(NullableType.class)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@f0_2({TypeUseLocation.EXPLICIT_LOWER_BOUND, TypeUseLocation.EXPLICIT_UPPER_BOUND})
@Retention(RetentionPolicy.RUNTIME)
public @interface ExplicitBoundsType {}
