package app.annotation.typeuse;

import ai.f0_2;
import ai.v_2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.TypeUseLocation;

/**
 * Marks both the receiver and the return type of a method.
 */
@v_2
@f0_2({TypeUseLocation.RECEIVER, TypeUseLocation.RETURN})
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface ReceiverReturnType {}
