/*
 * Stand-in for the platform's kd.bos.data.BusinessDataWriter: stores instances of an annotated class in its
 * table - a new row each (the callers give each a new primary key) - and deletes rows by primary key.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BusinessDataWriter {
    public static Object[] save(IDataEntityType type, Object[] entities) {
        Collection<DataEntityType.Property> properties = ((DataEntityType) type).getProperties().values();
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (DataEntityType.Property property : properties) {
            columns.append(columns.length() == 0 ? "" : ", ").append(property.getColumn());
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        for (Object entity : entities) {
            List<Object> values = new ArrayList<>();
            for (DataEntityType.Property property : properties) {
                values.add(property.getValue(entity));
            }
            DB.update(DBRoute.meta, "INSERT INTO " + type.getAlias() + " (" + columns + ") VALUES (" + marks + ")", values.toArray());
        }
        return entities;
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < pks.length; i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        DB.update(DBRoute.meta, "DELETE FROM " + type.getAlias() + " WHERE " + ((DataEntityType) type).getPrimaryKey().getColumn()
            + " IN (" + marks + ")", pks);
    }
}
