/*
 * Annotation that attaches a string value to a field; with SOURCE retention only compile-time
 * processing sees it.
 */
package nz.zalrilio.paperparcel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
public @interface AccessorName {
  String value();
}
