/*
 * Builds Table models for the current Oracle schema from the USER_* dictionary views.
 * queryAllTables runs three separate queries, for columns, primary keys and indexes; each is
 * grouped by table name in a LinkedHashMap and then joined to the others on that name. Every
 * column row passes through createColumn, which maps the Oracle type to a DataType and picks a
 * character or byte length. Recycle-bin tables (BIN$) and the excludeTableTags patterns are
 * filtered out of the column and index queries only.
 */
package kd.bos.designer.plugin.compare.dbmeta;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class OracleMetaManager extends DBMetaManager {

	@Override
	public Collection<Table> queryAllTables(CommandContext ctx) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(
				" SELECT C.TABLE_NAME, C.COLUMN_NAME,C.DATA_TYPE,C.DATA_LENGTH,C.CHAR_LENGTH,C.DATA_PRECISION,C.DATA_SCALE,C.NULLABLE,C.DATA_DEFAULT,C.COLUMN_ID,CO.COMMENTS ");
		sql.append(
				" FROM USER_TAB_COLUMNS C INNER JOIN USER_TABLES A ON C.TABLE_NAME = A.TABLE_NAME LEFT JOIN USER_COL_COMMENTS CO ON C.TABLE_NAME=CO.TABLE_NAME AND C.COLUMN_NAME = CO.COLUMN_NAME ");
		sql.append(" WHERE C.TABLE_NAME NOT LIKE 'BIN$%' ");
		if (excludeTableTags.length > 0) {
			for (int i = 0; i < excludeTableTags.length; i++) {
				// The ESCAPE clause makes "\_" match a literal underscore while "%" stays a
				// wildcard, e.g. "%_R" becomes "%\_R" and excludes T_A_R but keeps T_AR.
				sql.append(" AND C.TABLE_NAME NOT LIKE '").append(excludeTableTags[i].replace("_", "\\_")).append("' ESCAPE '\\' ");
			}
		}
		// Ordering by COLUMN_ID adds each table's columns in definition order; ordering by name
		// keeps the returned tables sorted by name.
		sql.append(" ORDER BY C.TABLE_NAME, C.COLUMN_ID ");
		List<Table> tableList = new ArrayList<>(100);
		Map<String, List<Column>> tabColListMap = new LinkedHashMap<>(16);

		// The handler returns null and fills the captured map; the first row of a table creates
		// its list and later rows append to it.
		executeDB(ctx, sql.toString(), null, rs -> {
			while (rs.next()) {
				String tabName = rs.getString("TABLE_NAME");
				List<Column> cols = tabColListMap.get(tabName);
				if (cols == null) {
					cols = new ArrayList<>(50);
					tabColListMap.put(tabName, cols);
				}
				cols.add(createColumn(rs));
			}
			return null;
		});
		// Only tables found by the column query become a Table, so primary key or index entries
		// under any other name are ignored.
		Map<String, PrimaryKey> primaryKeyMap = innerQueryAllPrimaryKey(ctx);
		Map<String, List<Index>> indexMap = innerQueryAllIndex(ctx);
		for (Map.Entry<String, List<Column>> entry : tabColListMap.entrySet()) {
			String tabName = entry.getKey();
			Table table = new Table(tabName);
			for (Column col : entry.getValue()) {
				table.addColumn(col);
			}
			PrimaryKey pk = primaryKeyMap.get(tabName);
			if (pk != null) {
				table.setPrimaryKey(pk);
			}
			List<Index> indexList = indexMap.get(tabName);
			if (indexList != null) {
				for (Index idx : indexList) {
					table.addIndex(idx);
				}
			}
			tableList.add(table);
		}
		return tableList;
	}

	private Collection<Column> queryColumns(CommandContext ctx, String table) throws Exception {
		// Unquoted Oracle identifiers are stored in upper case, so "t_a" has to become "T_A" to
		// match the bound TABLE_NAME.
		table = table.toUpperCase(Locale.ENGLISH);
		StringBuilder sql = new StringBuilder();
		sql.append(
				" SELECT C.TABLE_NAME,C.COLUMN_NAME,C.DATA_TYPE,C.DATA_LENGTH,C.CHAR_LENGTH,C.DATA_PRECISION,C.DATA_SCALE,C.NULLABLE,C.DATA_DEFAULT,C.COLUMN_ID,CO.COMMENTS ");
		sql.append(
				" FROM USER_TAB_COLUMNS  C LEFT JOIN USER_COL_COMMENTS CO ON C.TABLE_NAME=CO.TABLE_NAME AND C.COLUMN_NAME = CO.COLUMN_NAME ");
		sql.append(" WHERE C.TABLE_NAME= ? ORDER BY C.COLUMN_ID ");

		return executeDB(ctx, sql.toString(), new Object[] { table }, rs -> {
			List<Column> columnList = new ArrayList<>(50);
			while (rs.next()) {
				columnList.add(createColumn(rs));
			}
			return columnList;
		});

	}

	private Collection<PrimaryKey> queryAllPrimaryKey(CommandContext ctx) throws Exception {
		Map<String, PrimaryKey> map = innerQueryAllPrimaryKey(ctx);
		return map.values();
	}

	private Collection<Index> queryAllIndex(CommandContext ctx) throws Exception {
		// Flattens the per-table lists into one list ordered by table, then by index name.
		Map<String, List<Index>> map = innerQueryAllIndex(ctx);
		List<Index> list = new ArrayList<>(50);
		for (List<Index> l : map.values()) {
			list.addAll(l);
		}
		return list;
	}

	private Map<String, List<Index>> innerQueryAllIndex(CommandContext ctx) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT I.INDEX_NAME, T.TABLE_NAME, T.COLUMN_NAME, I.UNIQUENESS ");
		sql.append(
				"  FROM USER_IND_COLUMNS T INNER JOIN USER_INDEXES I ON T.INDEX_NAME = I.INDEX_NAME AND T.TABLE_NAME = I.TABLE_NAME");
		sql.append(" WHERE T.TABLE_NAME NOT LIKE 'BIN$%' ");
		if (excludeTableTags.length > 0) {
			for (int i = 0; i < excludeTableTags.length; i++) {
				sql.append(" AND T.TABLE_NAME NOT LIKE '").append(excludeTableTags[i].replace("_", "\\_")).append("' ESCAPE '\\' ");
			}
		}
		// Ordering by COLUMN_POSITION adds each index's columns in key order.
		sql.append(" ORDER BY T.INDEX_NAME, T.COLUMN_POSITION ");

		Map<String, List<Index>> idxMap = new LinkedHashMap<>(100);
		executeDB(ctx, sql.toString(), null, rs -> {
			Index index = null;
			while (rs.next()) {
				String table_name = rs.getString("TABLE_NAME");
				String indexName = rs.getString("INDEX_NAME");
				String column_name = rs.getString("COLUMN_NAME");
				String uniqueness = rs.getString("UNIQUENESS");
				List<Index> idxList = idxMap.get(table_name);
				if (idxList == null) {
					idxList = new ArrayList<>(3);
					idxMap.put(table_name, idxList);
				}
				// Looks for this index among the table's known indexes, ignoring case; a new one
				// is created on its first row, and its uniqueness is read only from that row.
				index = null;
				for (Index idx : idxList) {
					if (idx.getNumber().equalsIgnoreCase(indexName)) {
						index = idx;
						break;
					}
				}
				if (index == null) {
					index = new Index(indexName);
					// UNIQUENESS is either UNIQUE or NONUNIQUE in USER_INDEXES.
					if ("UNIQUE".equals(uniqueness)) {
						index.setUnique(true);
					}
					idxList.add(index);
				}
				index.addColumn(column_name, true);
			}
			return null;
		});
		return idxMap;
	}

	@Nullable
	private Map<String, PrimaryKey> innerQueryAllPrimaryKey(CommandContext ctx) throws Exception {
		// This query has no BIN$ or exclusion filter and keys rows by table name; the constraint
		// name is taken from a table's first row, and the POSITION order adds key columns in
		// sequence.
		String sql = "SELECT A.TABLE_NAME,A.CONSTRAINT_NAME,A.COLUMN_NAME FROM USER_CONS_COLUMNS A INNER JOIN USER_CONSTRAINTS B ON A.CONSTRAINT_NAME = B.CONSTRAINT_NAME AND B.CONSTRAINT_TYPE = 'P' ORDER BY A.CONSTRAINT_NAME, A.POSITION ";

		Map<String, PrimaryKey> pkMap = new LinkedHashMap<>(100);
		executeDB(ctx, sql, null, rs -> {
			while (rs.next()) {
				String table_name = rs.getString("TABLE_NAME");
				String constraint_name = rs.getString("CONSTRAINT_NAME");
				String column_name = rs.getString("COLUMN_NAME");
				PrimaryKey pk = pkMap.get(table_name);
				if (pk == null) {
					pk = new PrimaryKey(constraint_name);
					pkMap.put(table_name, pk);
				}
				pk.addCol(column_name);
			}
			return null;
		});
		return pkMap;
	}

	@NotNull
	private Column createColumn(ResultSet rs) throws SQLException {
		// Numeric dictionary columns are read as strings so that a NULL becomes 0 instead of
		// failing, e.g. DATA_PRECISION is NULL for a bare NUMBER.
		String data_default = rs.getString("data_default");
		String column_name = rs.getString("column_name");
		String data_type = rs.getString("data_type");
		int data_length = parseIntNullAsZero(rs.getString("data_length"));
		int char_length = parseIntNullAsZero(rs.getString("CHAR_LENGTH"));
		int data_precision = parseIntNullAsZero(rs.getString("data_precision"));
		int data_scale = parseIntNullAsZero(rs.getString("data_scale"));
		// NULLABLE holds Y or N, so any other value, including NULL, counts as not nullable.
		boolean nullable = "Y".equals(rs.getString("nullable"));
		String comments = rs.getString("comments");

		Column column = new Column(column_name);
		column.setDataType(convertDialectToKsqlDataType(data_type, data_precision, data_scale));
		column.setLength(convertLength(data_type, data_length, char_length));
		column.setPrecision(data_precision);
		column.setScale(data_scale);
		column.setAllowNull(nullable);
		column.setDefaultValue(data_default);
		column.setComment(comments);
		return column;
	}

	/**
	 * A NUMBER with scale 0 and precision 1 to 18 becomes INT; precision 0 (unspecified or NULL)
	 * or 19 and up becomes BIGINT; a nonzero scale becomes DECIMAL. E.g. NUMBER(10,0) gives INT,
	 * NUMBER(19,0) gives BIGINT, NUMBER(23,10) gives DECIMAL, and a bare NUMBER reads as 0,0 and
	 * gives BIGINT.
	 */
	private DataType convertDialectToKsqlDataType(String dataType, int dataPrecision, int dataScale) {
		String ksqlType;
		if (dataType.equalsIgnoreCase("NUMBER")) {
			if (dataScale == 0) {
				if (dataPrecision < 19 && dataPrecision != 0) {
					if (dataPrecision == 10) {
						ksqlType = "INT";
					} else {
						ksqlType = "INT";
					}
				} else {
					ksqlType = "BIGINT";
				}
			} else {
				ksqlType = "DECIMAL";
			}
		} else if (dataType.equalsIgnoreCase("CHAR")) {
			ksqlType = "CHAR";
		} else if (dataType.equalsIgnoreCase("NCHAR")) {
			ksqlType = "NCHAR";
		} else if (dataType.equalsIgnoreCase("VARCHAR2")) {
			ksqlType = "VARCHAR";
		} else if (dataType.equalsIgnoreCase("NVARCHAR2")) {
			ksqlType = "NVARCHAR";
		} else if (dataType.equalsIgnoreCase("NCLOB")) {
			ksqlType = "NCLOB";
		} else if (dataType.equalsIgnoreCase("BLOB")) {
			ksqlType = "BLOB";
		} else if (dataType.equalsIgnoreCase("CLOB")) {
			ksqlType = "CLOB";
		} else {
			// TIMESTAMP comes with its fractional precision, e.g. TIMESTAMP(6)
			if (!dataType.toUpperCase(Locale.ENGLISH).startsWith("TIMESTAMP") && !dataType.equalsIgnoreCase("DATE")) {
				throw new IllegalArgumentException("datatype : " + dataType);
			}

			ksqlType = "DATETIME";
		}

		// valueOf needs each chosen name to match a DataType constant exactly, or it throws
		// IllegalArgumentException.
		return DataType.valueOf(ksqlType);
	}

	/**
	 * The four character types report CHAR_LENGTH, their length in characters; all other types
	 * report DATA_LENGTH in bytes, which for a character column can be larger than its character
	 * count.
	 */
	private int convertLength(String dataType, int dataLength, int charLength) {
		if (dataType.equalsIgnoreCase("CHAR")) {
			return charLength;
		} else if (dataType.equalsIgnoreCase("NCHAR")) {
			return charLength;
		} else if (dataType.equalsIgnoreCase("VARCHAR2")) {
			return charLength;
		} else {
			return dataType.equalsIgnoreCase("NVARCHAR2") ? charLength : dataLength;
		}
	}

}
