/*
 * Marker annotation for types; SOURCE retention drops it after compilation, leaving it to
 * annotation processors.
 */
package nz.zalrilio.paperparcel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface PaperParcel {}
