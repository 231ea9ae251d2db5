/*
 * Stand-in for the platform's kd.bos.orm.ORM: queries the table of an entity type - a class type registered
 * with setDataEntityType, or a business object (MainEntityType) - selecting properties, filtered by QFilters
 * (ANDed).
 */
package kd.bos.orm;

import java.sql.Clob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {
    private final Map<String, IDataEntityType> types = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public void setDataEntityType(String entityName, IDataEntityType type) {
        types.put(entityName, type);
    }

    /** selectFields: "p1,p2,..." (the DataSet's fields, in that order). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            fields.add(field.trim());
        }
        IDataEntityType type = types.get(entityName);
        return new DataSet(select(type, OrmUtils.getColumns(type), fields, filters));
    }

    /** The rows of the business object that pass the filters, with every column. */
    public List<DynamicObject> query(MainEntityType type, QFilter[] filters) {
        Map<String, String> columns = OrmUtils.getColumns(type);
        List<String> fields = new ArrayList<>(columns.keySet());
        List<DynamicObject> rows = new ArrayList<>();
        for (Object[] values : select(type, columns, fields, filters)) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                row.set(fields.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    private static List<Object[]> select(IDataEntityType type, Map<String, String> columns, List<String> fields, QFilter[] filters) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < fields.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(OrmUtils.getColumn(columns, fields.get(i)));
        }
        sql.append(" FROM ").append(type.getAlias());
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < filters.length; i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(filters[i].toSql(p -> OrmUtils.getColumn(columns, p), params));
        }
        // Every query runs on DBRoute.meta in this stub, whatever the entity. The platform's ORM
        // runs it on the database route of the entity's own type.
        return DB.query(DBRoute.meta, sql.toString(), params.toArray(), rs -> {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    Object value = rs.getObject(i + 1);
                    values[i] = value instanceof Clob ? OrmUtils.convert(value, String.class) : value;
                }
                rows.add(values);
            }
            return rows;
        });
    }
}
