/*
 * Stand-in for the platform's kd.bos.entity.EntityMetadataCache: the type of a business object (bos_user,
 * bos_devportal_bizapp, ...), read from the live table of that name: one header field per column (column
 * FNUMBER is field "number"), typed by its JDBC type.
 */
package kd.bos.entity;

import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityId) {
        return TYPES.computeIfAbsent(entityId, EntityMetadataCache::read);
    }

    private static MainEntityType read(String entityId) {
        List<FieldInfo> columns = DB.getFieldInfo(DBRoute.meta, entityId);
        if (columns == null || columns.isEmpty()) {
            throw new IllegalArgumentException("no business object " + entityId + " (no table of that name)");
        }
        MainEntityType type = new MainEntityType(entityId);
        type.setAlias(DB.withConnection("find table " + entityId, connection -> DB.findTable(connection, entityId)));
        for (FieldInfo column : columns) {
            type.getFields().put(OrmUtils.columnToProperty(column.getFieldName()), fieldType(column.getJDBCDataType()));
        }
        return type;
    }

    private static String fieldType(int jdbcType) {
        switch (jdbcType) {
            case Types.BIGINT:
                return "long";
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "int";
            case Types.BOOLEAN:
            case Types.BIT:
                return "bool";
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return "decimal";
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "date";
            default:
                return "text";
        }
    }
}
