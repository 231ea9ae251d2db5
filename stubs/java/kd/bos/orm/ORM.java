/*
 * Stand-in for the platform's kd.bos.orm.ORM: queries an entity's table - a class type registered with
 * setDataEntityType or read by OrmUtils, else the business object (table) of that name - selecting
 * properties, filtered by QFilters (ANDed) and ordered by "property [asc|desc], ...".
 */
package kd.bos.orm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ORM {
    private final Map<String, IDataEntityType> types = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public void setDataEntityType(String entityName, IDataEntityType type) {
        types.put(entityName, type);
    }

    public IDataEntityType getDataEntityType(String entityName) {
        IDataEntityType type = types.get(entityName);
        if (type == null) {
            type = OrmUtils.getDataEntityType(entityName);
        }
        return type != null ? type : EntityMetadataCache.getDataEntityType(entityName);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    /** selectFields: "p1,p2,..." (the DataSet's field names), or "*"/blank for every property. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        IDataEntityType type = getDataEntityType(entityName);
        Map<String, String> columns = OrmUtils.getColumns(type);
        List<String> fields = new ArrayList<>();
        if (selectFields == null || selectFields.isBlank() || "*".equals(selectFields.trim())) {
            fields.addAll(columns.keySet());
        } else {
            for (String field : selectFields.split(",")) {
                fields.add(field.trim());
            }
        }
        StringBuilder select = new StringBuilder();
        for (String field : fields) {
            select.append(select.length() == 0 ? "" : ", ").append(OrmUtils.getColumn(columns, field));
        }
        List<Object> params = new ArrayList<>();
        String sql = "SELECT " + select + " FROM " + type.getAlias() + where(columns, filters, params) + orderBy(columns, orderBys);
        List<Object[]> rows = DB.withConnection(sql, connection -> {
            List<Object[]> read = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, DB.toJdbc(params.get(i)));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Object[] values = new Object[fields.size()];
                        for (int i = 0; i < values.length; i++) {
                            Object value = rs.getObject(i + 1);
                            values[i] = value instanceof java.sql.Clob ? OrmUtils.convert(value, String.class) : value;
                        }
                        read.add(values);
                    }
                }
            }
            return read;
        });
        return new DataSet(fields, rows);
    }

    /** The entities (class instances or DynamicObjects) of the type that pass the filters. */
    public List<Object> query(IDataEntityType type, QFilter[] filters, String orderBys) {
        String name = "orm." + type.getName();
        setDataEntityType(name, type);
        List<Object> entities = new ArrayList<>();
        try (DataSet ds = queryDataSet(name, name, "*", filters, orderBys)) {
            for (Row row : ds) {
                Object entity = type.createInstance();
                for (int i = 0; i < ds.getFieldNames().size(); i++) {
                    OrmUtils.setValue(type, entity, ds.getFieldNames().get(i), row.get(i));
                }
                entities.add(entity);
            }
        }
        return entities;
    }

    /** " WHERE c1 AND c2 ..." of the filters (null ones skipped), or "". */
    public static String where(Map<String, String> columns, QFilter[] filters, List<Object> params) {
        StringBuilder where = new StringBuilder();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    where.append(where.length() == 0 ? " WHERE " : " AND ")
                        .append(filter.toSql(p -> OrmUtils.getColumn(columns, p), params));
                }
            }
        }
        return where.toString();
    }

    private static String orderBy(Map<String, String> columns, String orderBys) {
        if (orderBys == null || orderBys.isBlank()) {
            return "";
        }
        StringBuilder order = new StringBuilder();
        for (String part : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            order.append(order.length() == 0 ? " ORDER BY " : ", ").append(OrmUtils.getColumn(columns, words[0]));
            if (words.length > 1) {
                order.append(' ').append("desc".equalsIgnoreCase(words[1]) ? "DESC" : "ASC");
            }
        }
        return order.toString();
    }
}
