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
        CommandContext ctx = new CommandContext(DBType.PostgreSQL,
                System.getProperty("kd.test.pg.url", "jdbc:postgresql://127.0.0.1:5432/test"),
                System.getProperty("kd.test.pg.user", "postgres"), System.getProperty("kd.test.pg.password", ""));
        // names of this run's own (concurrent runs share the database); a name ending in _r is a table the reader leaves out
        String order = "t_dm" + ProcessHandle.current().pid() + "_order";
        try (Connection connection = DriverManager.getConnection(ctx.getUrl(), ctx.getUser(), ctx.getPwd());
                Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS " + order + ", " + order + "_r");
            statement.execute("CREATE TABLE " + order + " (fid BIGINT NOT NULL, fbillno VARCHAR(50) DEFAULT 'x' NOT NULL,"
                    + " famount NUMERIC(19,4), fdate TIMESTAMP, fnote TEXT, CONSTRAINT pk_" + order + " PRIMARY KEY (fid))");
            statement.execute("COMMENT ON COLUMN " + order + ".fbillno IS 'bill number'");
            statement.execute("CREATE UNIQUE INDEX idx_" + order + " ON " + order + " (fdate, fbillno)");
            statement.execute("CREATE TABLE " + order + "_r (fid BIGINT)");
            Map<String, Table> tables = new HashMap<>();
            for (Table table : DBMetaManager.getDBMetaManager(DBType.PostgreSQL).queryAllTables(ctx)) {
                tables.put(table.getNumber(), table);
            }
            statement.execute("DROP TABLE " + order + ", " + order + "_r");

            assertFalse(tables.containsKey(order + "_r"));
            Table table = tables.get(order);
            assertNotNull(table, tables.keySet().toString());
            List<String> columns = new ArrayList<>();
            for (Column column : table.getColumns()) {
                columns.add(column.getNumber() + " " + column.getDataType() + " " + column.getLength() + " "
                        + column.getScale() + " " + column.isAllowNull() + " " + column.getColDefault());
            }
            assertEquals(List.of("fid BIGINT 0 0 false null", "fbillno VARCHAR 50 0 false 'x'",
                    "famount DECIMAL 0 4 true null", "fdate DATETIME 0 0 true null", "fnote NCLOB 0 0 true null"), columns);
            assertEquals("bill number", table.getColumn("fbillno").getComment());
            assertEquals(19, table.getColumn("famount").getPrecision());
            assertEquals("pk_" + order, table.getPrimaryKey().getNumber());
            assertEquals(List.of("fid"), table.getPrimaryKey().getColNumbers());
            Index index = table.getIndexes().get(0);
            assertEquals(List.of("idx_" + order, "[fdate, fbillno]", "true", "1"), List.of(index.getNumber(),
                    index.getColNumbers().toString(), String.valueOf(index.isUnique()), String.valueOf(table.getIndexes().size())));
        }
    }
}
