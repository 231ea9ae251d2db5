/*
 * Stand-in for the platform's kd.bos.dataentity.entity.CollectionPropertyAttribute: marks a getter as a list of
 * elements; the serializer writes it under name (default: the getter's name without get), each item by its type.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CollectionPropertyAttribute {
    String name() default "";

    Class<?> collectionItemPropertyType() default Object.class;
}
