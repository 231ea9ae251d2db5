/*
 * Runs the PostgreSQL reader of DBMetaManager against a real database. Each test creates its own
 * tables with plain JDBC, reads every table through queryAllTables, drops what it made, and only
 * then asserts on the returned Table models. The first test checks types, lengths, scales,
 * nullability, defaults, a column comment, the primary key and a unique index. The second test
 * checks how further PostgreSQL types are mapped and that only the connection's current schema is
 * read.
 */
package kd.bos.designer.plugin.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.db.DBType;
import kd.bos.designer.plugin.compare.dbmeta.CommandContext;
import kd.bos.designer.plugin.compare.dbmeta.DBMetaManager;

/**
 * The live schema reader on the machine's PostgreSQL (settings kd.test.pg.url, kd.test.pg.user, kd.test.pg.password;
 * it must be running).
 */
class DBMetaManagerTest {

    @Test
    void queryAllTablesReadsTheTablesColumnsPrimaryKeyAndIndexesOfPostgreSQL() throws Exception {
        // Connection settings come from system properties with local defaults, and the test's own
        // JDBC connection reads them back through the context's getters.
        CommandContext ctx = new CommandContext(DBType.PostgreSQL,
                System.getProperty("kd.test.pg.url", "jdbc:postgresql://127.0.0.1:5432/test"),
                System.getProperty("kd.test.pg.user", "postgres"), System.getProperty("kd.test.pg.password", ""));
        // names of this run's own (concurrent runs share the database); a name ending in _r is a table the reader leaves out
        String order = "t_dm" + ProcessHandle.current().pid() + "_order";
        try (Connection connection = DriverManager.getConnection(ctx.getUrl(), ctx.getUser(), ctx.getPwd());
                Statement statement = connection.createStatement()) {
            // Removes tables left by an earlier run that had the same process id, so the CREATE
            // statements below cannot fail on existing names.
            statement.execute("DROP TABLE IF EXISTS " + order + ", " + order + "_r");
            // The table mixes a NOT NULL column with a default, a NUMERIC with precision and
            // scale, a timestamp, a text column and a named key constraint.
            statement.execute("CREATE TABLE " + order + " (fid BIGINT NOT NULL, fbillno VARCHAR(50) DEFAULT 'x' NOT NULL,"
                    + " famount NUMERIC(19,4), fdate TIMESTAMP, fnote TEXT, CONSTRAINT pk_" + order + " PRIMARY KEY (fid))");
            statement.execute("COMMENT ON COLUMN " + order + ".fbillno IS 'bill number'");
            statement.execute("CREATE UNIQUE INDEX idx_" + order + " ON " + order + " (fdate, fbillno)");
            statement.execute("CREATE TABLE " + order + "_r (fid BIGINT)");
            Map<String, Table> tables = new HashMap<>();
            // Keyed by table number, so the lookups below use the lower-case names as they were
            // created.
            for (Table table : DBMetaManager.getDBMetaManager(DBType.PostgreSQL).queryAllTables(ctx)) {
                tables.put(table.getNumber(), table);
            }
            // The tables are dropped before the assertions run, so a failed assertion still leaves
            // the database clean.
            statement.execute("DROP TABLE " + order + ", " + order + "_r");

            assertFalse(tables.containsKey(order + "_r"));
            Table table = tables.get(order);
            assertNotNull(table, tables.keySet().toString());
            List<String> columns = new ArrayList<>();
            for (Column column : table.getColumns()) {
                columns.add(column.getNumber() + " " + column.getDataType() + " " + column.getLength() + " "
                        + column.getScale() + " " + column.isAllowNull() + " " + column.getColDefault());
            }
            // Expected mapping: BIGINT stays BIGINT, VARCHAR(50) keeps length 50, NUMERIC(19,4)
            // becomes DECIMAL with length 0 and scale 4 (its 19 is checked as precision below),
            // TIMESTAMP becomes DATETIME and TEXT becomes NCLOB. Only fbillno has a default, read
            // back as 'x' with its quotes.
            assertEquals(List.of("fid BIGINT 0 0 false null", "fbillno VARCHAR 50 0 false 'x'",
                    "famount DECIMAL 0 4 true null", "fdate DATETIME 0 0 true null", "fnote NCLOB 0 0 true null"), columns);
            assertEquals("bill number", table.getColumn("fbillno").getComment());
            assertEquals(19, table.getColumn("famount").getPrecision());
            assertEquals("pk_" + order, table.getPrimaryKey().getNumber());
            assertEquals(List.of("fid"), table.getPrimaryKey().getColNumbers());
            // The unique index is listed with its columns in their order of definition, and it is
            // the only index, because the one backing the primary key is not reported.
            Index index = table.getIndexes().get(0);
            assertEquals(List.of("idx_" + order, "[fdate, fbillno]", "true", "1"), List.of(index.getNumber(),
                    index.getColNumbers().toString(), String.valueOf(index.isUnique()), String.valueOf(table.getIndexes().size())));
        }
    }

    @Test
    void queryAllTablesReadsEveryColumnTypeOfTheCurrentSchemaOnly() throws Exception {
        String url = System.getProperty("kd.test.pg.url", "jdbc:postgresql://127.0.0.1:5432/test");
        String user = System.getProperty("kd.test.pg.user", "postgres");
        String password = System.getProperty("kd.test.pg.password", "");
        // this run's own schema is the current one; a second schema has a table of the same name
        String schema = "dm" + ProcessHandle.current().pid();
        // currentSchema is added as a URL parameter, joined with & or ? depending on whether the
        // URL already has one, so the reader sees this run's schema. The test's own connection
        // keeps the plain URL.
        CommandContext ctx = new CommandContext(DBType.PostgreSQL, url + (url.contains("?") ? "&" : "?") + "currentSchema=" + schema,
                user, password);
        try (Connection connection = DriverManager.getConnection(url, user, password);
                Statement statement = connection.createStatement()) {
            // Several statements go through in one execute, and any schemas a same-pid run left
            // behind are dropped with CASCADE before they are created again.
            statement.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE; DROP SCHEMA IF EXISTS " + schema + "b CASCADE;"
                    + " CREATE SCHEMA " + schema + "; CREATE SCHEMA " + schema + "b");
            statement.execute("CREATE TABLE " + schema + ".t_bill (fid BIGINT NOT NULL, fok BOOLEAN, fday DATE, frate FLOAT8,"
                    + " fat TIMESTAMPTZ, CONSTRAINT pk_bill PRIMARY KEY (fid))");
            // The table of the same name in the second schema has a different key and an extra
            // index, and none of them may appear in the result.
            statement.execute("CREATE TABLE " + schema + "b.t_bill (fcode VARCHAR(10), fqty INT, CONSTRAINT pk_bill_b PRIMARY KEY (fcode));"
                    + " CREATE INDEX idx_bill_b ON " + schema + "b.t_bill (fqty)");
            List<Table> tables = new ArrayList<>();
            try {
                tables.addAll(DBMetaManager.getDBMetaManager(DBType.PostgreSQL).queryAllTables(ctx));
            } finally {
                // In finally, so both schemas are dropped even when the reader throws.
                statement.execute("DROP SCHEMA " + schema + " CASCADE; DROP SCHEMA " + schema + "b CASCADE");
            }
            // Exactly one table comes back: the current schema's t_bill.
            assertEquals(1, tables.size());
            List<String> columns = new ArrayList<>();
            for (Column column : tables.get(0).getColumns()) {
                columns.add(column.getNumber() + " " + column.getDataType());
            }
            // BOOLEAN reads as CHAR, DATE and TIMESTAMPTZ both as DATETIME, and FLOAT8 as DECIMAL.
            assertEquals(List.of("fid BIGINT", "fok CHAR", "fday DATETIME", "frate DECIMAL", "fat DATETIME"), columns);
            // Key pk_bill on fid and no indexes, so idx_bill_b from the other schema is absent.
            assertEquals("pk_bill [fid] 0", tables.get(0).getPrimaryKey().getNumber() + " "
                    + tables.get(0).getPrimaryKey().getColNumbers() + " " + tables.get(0).getIndexes().size());
        }
    }
}
