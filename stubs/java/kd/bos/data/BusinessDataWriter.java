/*
 * Stand-in for the platform's kd.bos.data.BusinessDataWriter: stores entities (annotated class instances or
 * DynamicObjects of a business object) in their table - updates the row of the primary key, or inserts it
 * (with a new id when the pk is empty) - and deletes rows by primary key; all in one transaction.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class BusinessDataWriter {
    public static Object[] save(IDataEntityType type, Object[] entities) {
        Map<String, String> columns = OrmUtils.getColumns(type);
        String pkName = OrmUtils.getPrimaryKeyName(type);
        String pkColumn = OrmUtils.getColumn(columns, pkName);
        try (TXHandle tx = TX.required("BusinessDataWriter.save")) {
            try {
                for (Object entity : entities) {
                    Object pk = OrmUtils.getValue(type, entity, pkName);
                    if (pk == null || pk.toString().isBlank() || "0".equals(pk.toString())) {
                        boolean longKey = type instanceof DataEntityType
                            && ((DataEntityType) type).getPrimaryKey().getPropertyType() != String.class;
                        pk = longKey ? (Object) DB.genGlobalLongId() : DB.genStringId(type.getAlias());
                        OrmUtils.setValue(type, entity, pkName, pk);
                    }
                    StringBuilder set = new StringBuilder();
                    StringBuilder insertColumns = new StringBuilder();
                    StringBuilder marks = new StringBuilder();
                    List<Object> values = new ArrayList<>();
                    for (Map.Entry<String, String> column : columns.entrySet()) {
                        if (!hasValue(type, entity, column.getKey())) {
                            continue;
                        }
                        set.append(set.length() == 0 ? "" : ", ").append(column.getValue()).append(" = ?");
                        insertColumns.append(insertColumns.length() == 0 ? "" : ", ").append(column.getValue());
                        marks.append(marks.length() == 0 ? "?" : ", ?");
                        values.add(OrmUtils.getValue(type, entity, column.getKey()));
                    }
                    List<Object> updateValues = new ArrayList<>(values);
                    updateValues.add(pk);
                    int updated = DB.update(DBRoute.meta, "UPDATE " + type.getAlias() + " SET " + set + " WHERE " + pkColumn + " = ?",
                        updateValues.toArray());
                    if (updated == 0) {
                        DB.update(DBRoute.meta, "INSERT INTO " + type.getAlias() + " (" + insertColumns + ") VALUES (" + marks + ")",
                            values.toArray());
                    }
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return entities;
    }

    /** A class instance stores every property; a DynamicObject the properties it holds. */
    private static boolean hasValue(IDataEntityType type, Object entity, String property) {
        return !(entity instanceof kd.bos.dataentity.entity.DynamicObject)
            || ((kd.bos.dataentity.entity.DynamicObject) entity).containsProperty(property);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        if (pks == null || pks.length == 0) {
            return;
        }
        Map<String, String> columns = OrmUtils.getColumns(type);
        String pkColumn = OrmUtils.getColumn(columns, OrmUtils.getPrimaryKeyName(type));
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < pks.length; i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        DB.update(DBRoute.meta, "DELETE FROM " + type.getAlias() + " WHERE " + pkColumn + " IN (" + marks + ")", pks);
    }
}
