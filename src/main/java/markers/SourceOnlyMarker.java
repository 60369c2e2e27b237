/*
 * Declares a Checker Framework type qualifier that is both the root and the default of its own
 * hierarchy, kept only in source.
 */
package markers;

import org.checkerframework.framework.qual.DefaultQualifierInHierarchy;
import org.checkerframework.framework.qual.InvisibleQualifier;
import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An empty SubtypeOf list makes this the top qualifier, and every unannotated type use in its
 * hierarchy defaults to it.
 */
@SubtypeOf({})
@DefaultQualifierInHierarchy
@InvisibleQualifier
@Documented
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Retention(RetentionPolicy.SOURCE)
public abstract @interface SourceOnlyMarker {
}
