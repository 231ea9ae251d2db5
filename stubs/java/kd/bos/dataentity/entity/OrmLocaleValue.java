/*
 * Stand-in for the platform's kd.bos.dataentity.entity.OrmLocaleValue: a multi-language field value as the
 * ORM hands it out, a text per language id.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class OrmLocaleValue extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
