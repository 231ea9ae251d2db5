/*
 * Stand-in for the platform's kd.bos.data.BusinessDataReader: loads entities by primary key from their
 * table (there is no separate cache: "fromCache" reads the database).
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {
    /** pk (as passed) -> row, for the pks that have a row; the row keeps its pk as the table holds it. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, MainEntityType type) {
        Map<String, Object> passed = new HashMap<>();
        for (Object pk : pks) {
            if (pk != null) {
                passed.put(pk.toString(), pk);
            }
        }
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (Object entity : load(pks, type)) {
            DynamicObject row = (DynamicObject) entity;
            rows.put(passed.get(String.valueOf(row.getPkValue())), row);
        }
        return rows;
    }

    /** The entities of the type with these pks, in the order of pks, missing ones left out. */
    public static Object[] load(Object[] pks, IDataEntityType type) {
        Map<String, Object> passed = new HashMap<>();
        for (Object pk : pks) {
            if (pk != null) {
                passed.put(pk.toString(), pk);
            }
        }
        if (passed.isEmpty()) {
            return new Object[0];
        }
        String pkName = OrmUtils.getPrimaryKeyName(type);
        List<Object> found = ORM.create().query(type, new QFilter[] {new QFilter(pkName, "in", passed.values())}, null);
        Map<String, Object> byPk = new HashMap<>();
        for (Object entity : found) {
            byPk.put(String.valueOf(OrmUtils.getValue(type, entity, pkName)), entity);
        }
        List<Object> ordered = new ArrayList<>();
        for (Object pk : pks) {
            Object entity = pk == null ? null : byPk.remove(pk.toString());
            if (entity != null) {
                ordered.add(entity);
            }
        }
        return ordered.toArray();
    }
}
