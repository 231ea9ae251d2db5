/*
 * Stand-in for the platform's kd.bos.dataentity.entity.DataEntityTypeAttribute: marks a class as a data
 * entity; the ORM stores it in tableName on the database of dbRouteKey, the serializer names it by name.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataEntityTypeAttribute {
    String name() default "";

    String tableName() default "";

    String dbRouteKey() default "";
}
