/*
 * Stand-in for the platform's kd.bos.dataentity.entity.ComplexPropertyAttribute: marks a getter as one nested
 * element; the serializer writes it under name (default: the getter's name without get), typed by its class.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ComplexPropertyAttribute {
    String name() default "";
}
