/*
 * Stand-in for the platform's kd.bos.entity.EntityMetadataCache: the type of a business object (bos_user,
 * bos_devportal_bizapp, ...): the live table of that name, whose columns OrmUtils maps onto its properties.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityId) {
        return TYPES.computeIfAbsent(entityId, EntityMetadataCache::read);
    }

    private static MainEntityType read(String entityId) {
        String table = DB.withConnection("find table " + entityId, connection -> DB.findTable(connection, entityId));
        if (table == null) {
            throw new IllegalArgumentException("no business object " + entityId + " (no table of that name)");
        }
        MainEntityType type = new MainEntityType(entityId);
        type.setAlias(table);
        return type;
    }
}
