package markers;

import qualifiermeta.ParentQualifiers;
import qualifiermeta.QualifierMarker;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SOURCE retention drops it after compilation, so only source-level tools see it, never
 * reflection.
 */
@ParentQualifiers({})
@qualifiermeta.HierarchyDefault
@QualifierMarker
@Documented
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Retention(RetentionPolicy.SOURCE)
public abstract @interface SourceOnlyMarker {
}
