/*
 * Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper: loads one row of a business
 * object (its table) by filters or by primary key.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** The first row that passes the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = ORM.create().query(EntityMetadataCache.getDataEntityType(entityName), filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
