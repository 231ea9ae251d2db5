/*
 * Stand-in for the platform's kd.bos.archive.tablemanager.meta.MetaFactory: gives the table-meta reader of a
 * route; it reads the live schema of the database of kd.db.url through JDBC DatabaseMetaData.
 */
package kd.bos.archive.tablemanager.meta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.IndexColumnString;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public class MetaFactory {
    private static final Imeta JDBC_META = new Imeta() {
        @Override
        public PkInfo queryPkInfo(DBRoute route, String table) {
            return DB.withConnection("queryPkInfo " + table, connection -> readPk(connection, table));
        }

        @Override
        public List<IndexInfo> queryIndexInfos(DBRoute route, String table) {
            return DB.withConnection("queryIndexInfos " + table, connection -> readIndexes(connection, table));
        }
    };

    public static Imeta getMeta(DBRoute route) {
        return JDBC_META;
    }

    private static PkInfo readPk(Connection connection, String table) throws Exception {
        String name = DB.findTable(connection, table);
        if (name == null) {
            return null;
        }
        PkInfo pk = null;
        Map<Integer, String> columns = new TreeMap<>();
        try (ResultSet rs = connection.getMetaData().getPrimaryKeys(connection.getCatalog(), connection.getSchema(), name)) {
            while (rs.next()) {
                if (pk == null) {
                    pk = new PkInfo(rs.getString("PK_NAME"));
                }
                columns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        if (pk != null) {
            for (String column : columns.values()) {
                pk.getColumnNameList().add(new IndexColumnString(column));
            }
        }
        return pk;
    }

    private static List<IndexInfo> readIndexes(Connection connection, String table) throws Exception {
        String name = DB.findTable(connection, table);
        if (name == null) {
            return null;
        }
        Map<String, IndexInfo> indexes = new LinkedHashMap<>();
        Map<String, Map<Integer, IndexColumnString>> columns = new LinkedHashMap<>();
        try (ResultSet rs = connection.getMetaData().getIndexInfo(connection.getCatalog(), connection.getSchema(), name, false, false)) {
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                String column = rs.getString("COLUMN_NAME");
                if (indexName == null || column == null) {
                    continue;
                }
                if (!indexes.containsKey(indexName)) {
                    indexes.put(indexName, new IndexInfo(indexName, !rs.getBoolean("NON_UNIQUE")));
                }
                columns.computeIfAbsent(indexName, k -> new TreeMap<>())
                    .put((int) rs.getShort("ORDINAL_POSITION"), new IndexColumnString(column));
            }
        }
        PkInfo pk = readPk(connection, name);
        List<String> pkColumns = new ArrayList<>();
        if (pk != null) {
            pk.getColumnNameList().forEach(c -> pkColumns.add(c.getColumn()));
        }
        List<IndexInfo> result = new ArrayList<>();
        for (IndexInfo index : indexes.values()) {
            index.getColumnNameList().addAll(columns.get(index.getIndexName()).values());
            List<String> indexColumns = new ArrayList<>();
            index.getColumnNameList().forEach(c -> indexColumns.add(c.getColumn()));
            boolean backsPk = pk != null && (index.getIndexName().equals(pk.getIndexName())
                || index.isUnique() && indexColumns.equals(pkColumns));
            if (!backsPk) {
                result.add(index);
            }
        }
        return result;
    }
}
