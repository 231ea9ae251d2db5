/*
 * Stand-in for the platform's kd.bos.dataentity.entity.SimplePropertyAttribute: marks a getter as a stored
 * property; alias is its column for the ORM, name its key for the serializer (default: the getter's name
 * without get/is), dbType its java.sql.Types code.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SimplePropertyAttribute {
    String name() default "";

    String alias() default "";

    boolean isPrimaryKey() default false;

    int dbType() default 12;
}
