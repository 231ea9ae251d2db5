/*
 * Stand-in for the platform's kd.bos.dataentity.entity.DataEntityTypeAttribute: marks a class as a data
 * entity; the ORM's entity type takes its name and table (tableName) from it; dbRouteKey is not read.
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
