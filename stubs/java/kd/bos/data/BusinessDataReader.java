/*
 * Stand-in for the platform's kd.bos.data.BusinessDataReader: loads rows of a business object by primary key
 * from its table (there is no separate cache: "fromCache" reads the database).
 */
package kd.bos.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
        Map<Object, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : ORM.create().query(type, new QFilter[] {new QFilter("id", "in", passed.values())})) {
            rows.put(passed.get(String.valueOf(row.getPkValue())), row);
        }
        return rows;
    }
}
