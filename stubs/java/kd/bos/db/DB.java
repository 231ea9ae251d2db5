/*
 * Stand-in for the platform's kd.bos.db.DB: runs SQL as written on the database of kd.db.url (every route
 * goes there), binding parameters by position, inside the thread's transaction when TX opened one; hands
 * out unique ids; reads the live schema through JDBC DatabaseMetaData. The first connection to a database
 * that has no platform tables yet runs the classpath scripts /platform-schema.sql, /metadata-schema.sql,
 * /datamodel-schema.sql and /platform-data.sql (those present, in that order).
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.SqlParameter;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.db.tx.TX;

public class DB {
    private static final String DEFAULT_URL = "jdbc:h2:file:./target/kddb/bos;MODE=LEGACY;AUTO_SERVER=TRUE";
    private static final String[] SCRIPTS = {"/platform-schema.sql", "/metadata-schema.sql", "/datamodel-schema.sql",
        "/platform-data.sql"};
    /** One open connection per database, so that it stays open while the program runs. */
    private static final Map<String, Connection> OPEN_DATABASES = new HashMap<>();
    private static final AtomicLong LAST_ID = new AtomicLong();

    /** Work done on a connection (see withConnection). */
    public interface ConnectionWork<T> {
        T apply(Connection connection) throws Exception;
    }

    public static String getUrl() {
        return System.getProperty("kd.db.url", DEFAULT_URL);
    }

    /** A new connection to the database of kd.db.url (created with its tables and seed rows on first use). */
    public static synchronized Connection openConnection() {
        String url = getUrl();
        try {
            if (!OPEN_DATABASES.containsKey(url)) {
                Connection first = DriverManager.getConnection(url);
                if (findTable(first, "bos_user") == null) {
                    for (String script : SCRIPTS) {
                        runScript(first, script);
                    }
                }
                OPEN_DATABASES.put(url, first);
            }
            return DriverManager.getConnection(url);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot connect to " + url + ": " + e.getMessage(), e);
        }
    }

    /** Closes the databases the program opened; an H2 database shuts down, keeping what was done. */
    public static synchronized void closeDatabases() {
        for (Connection connection : OPEN_DATABASES.values()) {
            try (connection; Statement st = connection.createStatement()) {
                if (connection.getMetaData().getURL().startsWith("jdbc:h2:")) {
                    st.execute("SHUTDOWN");
                }
            } catch (SQLException e) {
                // closed already
            }
        }
        OPEN_DATABASES.clear();
    }

    private static void runScript(Connection connection, String resource) throws SQLException {
        String text;
        try (InputStream in = DB.class.getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
        StringBuilder withoutComments = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            if (!line.trim().startsWith("--")) {
                withoutComments.append(line).append('\n');
            }
        }
        try (Statement st = connection.createStatement()) {
            for (String sql : withoutComments.toString().split(";\\s*\n")) {
                if (!sql.isBlank()) {
                    try {
                        st.execute(sql.trim());
                    } catch (SQLException e) {
                        throw new SQLException(resource + ": " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    private static <T> T run(String what, ConnectionWork<T> work) {
        Connection tx = TX.currentConnection();
        try {
            if (tx != null) {
                return work.apply(tx);
            }
            try (Connection connection = openConnection()) {
                return work.apply(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + what + "]", e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toJdbc(params[i]));
        }
        return ps;
    }

    /** A value as JDBC takes it: a java.util.Date as a Timestamp. */
    private static Object toJdbc(Object value) {
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        return value;
    }

    private static Object[] values(SqlParameter[] params) {
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = params[i].getValue();
        }
        return values;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return query(route, sql, values(params), handler);
    }

    /**
     * The route is ignored here; the platform's DB runs the statement on the database its route
     * names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        return execute(route, sql, values(params));
    }

    /** Runs the statement; true when it gave a result set (JDBC's execute). */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params)) {
                return ps.execute();
            }
        });
    }

    /** Runs an INSERT/UPDATE/DELETE and returns the number of rows it touched. */
    public static int update(DBRoute route, String sql, Object[] params) {
        return run(sql, connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static long genGlobalLongId() {
        long now = System.currentTimeMillis() * 1000;
        return LAST_ID.updateAndGet(last -> Math.max(last + 1, now));
    }

    public static String genStringId(String seqName) {
        return Long.toString(genGlobalLongId(), 36).toUpperCase();
    }

    public static String[] genStringIds(String seqName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId(seqName);
        }
        return ids;
    }

    /** The table's name as the database spells it, or null when there is no such table. */
    public static String findTable(Connection connection, String table) throws SQLException {
        DatabaseMetaData md = connection.getMetaData();
        for (String name : new String[] {table, table.toUpperCase(), table.toLowerCase()}) {
            try (ResultSet rs = md.getTables(connection.getCatalog(), connection.getSchema(), name, new String[] {"TABLE"})) {
                if (rs.next()) {
                    return rs.getString("TABLE_NAME");
                }
            }
        }
        return null;
    }

    /** The tables of the route's database (as the database spells them). */
    public static List<String> getTables(DBRoute route) {
        return run("getTables", connection -> {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), "%",
                    new String[] {"TABLE"})) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
            }
            return tables;
        });
    }

    /** The columns of a table in column order, or null when the table does not exist. */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        return run("getFieldInfo " + table, connection -> {
            String name = findTable(connection, table);
            if (name == null) {
                return null;
            }
            List<FieldInfo> fields = new ArrayList<>();
            try (ResultSet rs = connection.getMetaData().getColumns(connection.getCatalog(), connection.getSchema(), name, "%")) {
                while (rs.next()) {
                    String column = rs.getString("COLUMN_NAME");
                    // as the platform reports them: a length for the character types, precision and scale for DECIMAL
                    DataType type = DataType.fromSqlType(rs.getInt("DATA_TYPE"));
                    boolean sized = type.compareTo(DataType.NVARCHAR) <= 0 || type == DataType.DECIMAL;
                    fields.add(new FieldInfo(name + "." + column, column, rs.getString("REMARKS"), rs.getString("COLUMN_DEF"),
                        sized ? rs.getLong("COLUMN_SIZE") : 0, type == DataType.DECIMAL ? rs.getInt("DECIMAL_DIGITS") : 0,
                        rs.getInt("DATA_TYPE"), rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
                }
            }
            return fields;
        });
    }

    /** Runs work on the thread's transaction connection, or on one of its own (MetaFactory, EntityMetadataCache). */
    public static <T> T withConnection(String what, ConnectionWork<T> work) {
        return run(what, work);
    }
}
