/*
 * Reads table metadata from a database through plain JDBC and picks an Oracle or PostgreSQL reader
 * for a given DBType. Both static executeDB helpers open a new connection for each call from the
 * CommandContext's URL, user and password, run one statement and close it again. Subclasses build
 * the SQL text and pass a ResultSetHandler that turns the rows into metadata objects.
 */
package kd.bos.designer.plugin.compare.dbmeta;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.db.DBType;
import kd.bos.db.ResultSetHandler;

import org.apache.commons.lang.NotImplementedException;

public abstract class DBMetaManager implements IDBMetaManager {
	/**
	 * LIKE patterns for table names to leave out of metadata queries; the Oracle reader escapes
	 * every underscore, so "TEMP_%" excludes only names that start with a literal "TEMP_".
	 */
	protected String[] excludeTableTags = { "%_R", "%_R2", "%_R3", "TEMP_%", "T_TEST_%" };
	
	/**
	 * Only Oracle and PostgreSQL get a reader; every other DBType throws NotImplementedException,
	 * even where getDriver knows its driver class.
	 */
	public static IDBMetaManager getDBMetaManager(DBType dbType) {
		switch (dbType) {
		case Oracle:
			return new OracleMetaManager();
		case PostgreSQL:
			return new PgMetaManager();
		default:
			throw new NotImplementedException();
		}
	}

	/**
	 * Returns PreparedStatement.execute's flag, which is true when the first result is a result
	 * set; nothing is read from it here.
	 */
	public static boolean executeDB(CommandContext ctx, String sql) throws Exception {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection(ctx);
			ps = conn.prepareStatement(sql);
			return ps.execute();
		} finally {
			if (ps != null)
				ps.close();
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * Parameters are bound by position in array order starting at 1, and a null array binds none;
	 * the handler must finish reading rows before it returns, because the result set is closed
	 * afterwards.
	 */
	public static <T> T executeDB(CommandContext ctx, String sql, Object[] params, ResultSetHandler<T> handler)
			throws Exception {
		ResultSet rs = null;
		try (Connection conn = getConnection(ctx);
				PreparedStatement ps = conn.prepareStatement(sql)) {
			if (params != null) {
				int i = 1;
				for (Object param : params) {
					ps.setObject(i, param);
					i++;
				}
			}
			rs = ps.executeQuery();
			return handler.handle(rs);
		} finally {
			if (rs != null)
				rs.close();
		}
	}

	private static Connection getConnection(CommandContext ctx) throws ClassNotFoundException, SQLException {
		DBType dbtype = ctx.getDbType();
		// Loading the driver class registers it with DriverManager, and this throws
		// ClassNotFoundException if the class is not on the classpath.
		Class.forName(getDriver(dbtype));
		return DriverManager.getConnection(ctx.getUrl(), ctx.getUser(), ctx.getPwd());
	}

	private static String getDriver(DBType sqlDBType) {
		switch (sqlDBType) {
		case Oracle:
			return "oracle.jdbc.driver.OracleDriver";
		case PostgreSQL:
			return "org.postgresql.Driver";
		case DM:
			return "dm.jdbc.driver.DmDriver";
		case MySQL:
			return "com.mysql.cj.jdbc.Driver";
		case SQLServer:
			return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		case Vastbase:
			return "cn.com.vastbase.Driver";
		case YasDB:
			return "com.yashandb.jdbc.Driver";
		case OceanBase_Oracle:
			return "com.oceanbase.jdbc.Driver";
		default:
			throw new RuntimeException("dbtype error。");
		}
	}

	/**
	 * A SQL NULL read as a string becomes 0; text that is not a number throws
	 * NumberFormatException.
	 */
	protected int parseIntNullAsZero(String s) {
		return s == null ? 0 : Integer.parseInt(s);
	}
}
