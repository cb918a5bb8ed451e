/*
 * Annotation for fields, methods or types that lists TypeAdapter classes and is empty by default;
 * SOURCE retention keeps it for compile-time processing only.
 */
package nz.zalrilio.paperparcel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
public @interface TypeAdapters {
  Class<? extends TypeAdapter<?>>[] value() default {};
}
