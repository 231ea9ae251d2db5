/*
 * Reads the current PostgreSQL schema's tables, columns, indexes and primary keys from the system
 * catalogs and builds Table objects from them. queryAllTables runs one column query and groups the
 * rows by table name in first-seen order, with createColumn mapping each row. It then calls
 * innerQueryAllIndex for a per-table list of PrimaryKey and Index objects and attaches them to
 * each table. Both queries skip tables whose names match any entry of the inherited
 * excludeTableTags used as a NOT LIKE pattern. Column types are translated by
 * convertDialectToKsqlDataType, which throws on any type it does not list.
 */
package kd.bos.designer.plugin.compare.dbmeta;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PDMObject;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;

import org.jetbrains.annotations.NotNull;

/**
 * The data schema information management class used for connect to PostgreSQL
 *
 */
class PgMetaManager extends DBMetaManager {
	@Override
	public Collection<Table> queryAllTables(CommandContext ctx) throws Exception {

		// Returns one row per column of every relation in the current schema.
		// information_schema.columns is joined to pg_class by name and to pg_attribute by
		// position, and the type name comes from pg_type.typname (e.g. int4, bpchar) rather than
		// from information_schema.
		StringBuilder sql = new StringBuilder();
		sql.append("  select s.table_name,s.column_name,t.typname as data_type ,s.character_maximum_length,s.numeric_precision,s.numeric_scale,s.is_nullable,s.column_default,s.ordinal_position ");
		sql.append(" ,col_description(c.oid, ordinal_position) as column_comment ");
		sql.append(" from information_schema.columns s,pg_attribute a, pg_class c, pg_type t ");
		sql.append(" where  table_schema = current_schema() and s.table_name = c.relname and s.ordinal_position = a.attnum ");
		sql.append(" and c.relnamespace = (select oid from pg_namespace where nspname = current_schema()) and a.attrelid = c.oid and a.atttypid = t.oid ");
		if (excludeTableTags.length > 0) {
			// Tags are lowercased, and each underscore is escaped so it matches a literal
			// underscore instead of any single character. All conditions are ANDed, so a table is
			// kept only if it matches none of the tags.
			sql.append(" and c.relname NOT LIKE '").append(excludeTableTags[0].toLowerCase().replace("_", "\\_")).append("' ");
			for (int i = 1; i < excludeTableTags.length; i++) {
				sql.append(" AND c.relname NOT LIKE '").append(excludeTableTags[i].toLowerCase().replace("_", "\\_")).append("' ");
			}
		}
		// Ordering by position fills each table's column list in column order, because rows are
		// appended as they arrive.
		sql.append(" order by s.ordinal_position ");

		// construct return value
		List<Table> tableList = new ArrayList<>(100);

		// query all table columns, map<tableName, col list>
		final Map<String, List<Column>> tabColListMap = new LinkedHashMap<>(16);
		executeDB(ctx, sql.toString(), null, rs -> {
			while (rs.next()) {
				String tableName = rs.getString("table_name");
				// Rows are grouped by table name, and the LinkedHashMap keeps tables in the order
				// each was first seen.
				List<Column> cols = tabColListMap.get(tableName);
				if (cols == null) {
					cols = new ArrayList<>(50);
					tabColListMap.put(tableName, cols);
				}
				cols.add(createColumn(rs));
			}
			return null;
		});

		// query index and primary key
		Map<String, List<PDMObject>> indexMap = innerQueryAllIndex(ctx);

		// Only tables that produced at least one column row become Table objects; index entries
		// for any other name are ignored.
		for (Map.Entry<String, List<Column>> entry : tabColListMap.entrySet()) {
			String tabName = entry.getKey();

			Table table = new Table(tabName);
			List<Column> jdbcColumns = entry.getValue();

			for (Column jdbcColumn : jdbcColumns) {
				table.addColumn(jdbcColumn);
			}

			// tables without any index or primary key have no entry
			List<PDMObject> objectList = indexMap.get(tabName);
			if (objectList != null) {
				for (PDMObject obj : objectList) {
					// Anything that is not a PrimaryKey is cast to Index, which holds because
					// innerQueryAllIndex creates only those two types.
					if (obj instanceof PrimaryKey) {
						table.setPrimaryKey((PrimaryKey) obj);
					} else {
						table.addIndex((Index) obj);
					}
				}
			}

			tableList.add(table);
		}

		return tableList;
	}

	private Collection<Column> queryColumns(CommandContext ctx, String table) throws Exception {
		return null;
	}

	/**
	 * Runs the full index query and keeps only the PrimaryKey entries across all tables;
	 * queryAllIndex below does the same for Index entries.
	 */
	private Collection<PrimaryKey> queryAllPrimaryKey(CommandContext ctx) throws Exception {
		Map<String, List<PDMObject>> indexes = innerQueryAllIndex(ctx);
		List<PrimaryKey> primaryKeyList = new ArrayList<>(100);

		for (List<PDMObject> l :indexes.values()) {
			for (PDMObject obj : l) {
				if (obj instanceof PrimaryKey) {
					primaryKeyList.add((PrimaryKey) obj);
				}
			}
		}

		return primaryKeyList;
	}

	private Collection<Index> queryAllIndex(CommandContext ctx) throws Exception {
		Map<String, List<PDMObject>> indexes = innerQueryAllIndex(ctx);
		List<Index> indexList = new ArrayList<>(100);

		for (List<PDMObject> l :indexes.values()) {
			for (PDMObject obj : l) {
				if (obj instanceof Index) {
					indexList.add((Index) obj);
				}
			}
		}

		return indexList;
	}

	/**
	 * Returns a map from table name to that table's primary key and indexes. unnest(indkey) yields
	 * one row per indexed column, so rows are merged by index name, compared case-insensitively,
	 * within a table. Example: primary key pk_a on (fid) and index idx_a on (fnumber, forg) of
	 * table t_a give three rows and the entry t_a -> [PrimaryKey pk_a(fid), Index idx_a(fnumber,
	 * forg)].
	 */
	private Map<String,List<PDMObject>> innerQueryAllIndex(CommandContext ctx) throws Exception {
		StringBuilder sql = new StringBuilder();

		sql.append("select b.relname tabname, ic.relname idxname, b.indisprimary, b.indisunique, b.indisclustered, c.attname from pg_attribute c");
		sql.append(" inner join (select i.indrelid, t.relname, i.indexrelid, i.indisprimary, i.indisunique, i.indisclustered, unnest(i.indkey) colid from pg_index i");
		sql.append(" inner join pg_class t on i.indrelid = t.oid and t.relnamespace = (select oid from pg_namespace where nspname = current_schema())) b on c.attrelid = b.indrelid and c.attnum = colid");
		sql.append(" inner join pg_class ic on ic.oid = b.indexrelid  ");

		//排除与排除标记匹配的表
		if(excludeTableTags.length>0){
			sql.append(" where b.relname NOT LIKE '").append(excludeTableTags[0].toLowerCase().replace("_", "\\_")).append("' ");
			for(int i =1;i<excludeTableTags.length;i++){
				sql.append(" AND b.relname NOT LIKE '").append(excludeTableTags[i].toLowerCase().replace("_", "\\_")).append("' ");
			}
		}

		// query index and primary key
		final Map<String, List<PDMObject>> idxMap = new LinkedHashMap<>(100);
		executeDB(ctx, sql.toString(), null, rs -> {
			while (rs.next()) {
				String tableName = rs.getString("tabname");
				String indexName = rs.getString("idxname");
				String columnName = rs.getString("attname");
				boolean indisunique = rs.getBoolean("indisunique");
				boolean indisclustered = rs.getBoolean("indisclustered");
				boolean indisprimary = rs.getBoolean("indisprimary");

				List<PDMObject> idxList = idxMap.get(tableName);
				if (idxList == null) {
					idxList = new ArrayList<>(3);
					idxMap.put(tableName, idxList);
				}

				PDMObject obj = null;
				for (PDMObject idx : idxList) {
					if (idx.getNumber().equalsIgnoreCase(indexName)) {
						obj = idx;
						break;
					}
				}

				if (obj == null) {
					// The first row seen for an index fixes its object type. The casts below rely
					// on indisprimary being the same on every row of that index, which holds
					// because it is a per-index flag in pg_index.
					if (indisprimary) {
						obj = new PrimaryKey(indexName);
					} else {
						obj = new Index(indexName);
					}
					idxList.add(obj);
				}

				if (indisprimary) {
					((PrimaryKey) obj).addCol(columnName);
					if (indisclustered) {
						((PrimaryKey) obj).setCluster(true);
					}
				} else {
					((Index) obj).addColumn(columnName, true);
					if (indisunique) {
						((Index) obj).setUnique(true);
					}
					if (indisclustered) {
						((Index) obj).setCluster(true);
					}
				}
			}
			return null;
		});

		return idxMap;
	}

	@NotNull
	private Column createColumn(ResultSet rs) throws SQLException {
		String columnName = rs.getString("column_name");
		String dataType = rs.getString("data_type");
		int dataLength = parseIntNullAsZero(rs.getString("character_maximum_length"));
		int dataPrecision = parseIntNullAsZero(rs.getString("numeric_precision"));
		int dataScale = parseIntNullAsZero(rs.getString("numeric_scale"));
		// A column is nullable only when the value is exactly YES; information_schema reports YES
		// or NO.
		boolean nullable = "YES".equals(rs.getString("is_nullable"));
		String dataDefault = rs.getString("column_default");
		if (dataDefault != null) {
			// drop the type cast suffix, e.g. 'value'::character varying; a cast inside a call such as nextval('seq'::regclass) stays
			dataDefault = dataDefault.replaceAll("::[\\w ]+$", "");
		}
		//desc
		String columnComment = rs.getString("column_comment");

		Column column = new Column(columnName);

		column.setDataType(convertDialectToKsqlDataType(dataType));

		column.setLength(dataLength);
		column.setPrecision(dataPrecision);
		column.setScale(dataScale);
		column.setAllowNull(nullable);
		column.setDefaultValue(dataDefault);
		column.setComment(columnComment);

		return column;
	}

	/**
	 * Maps a pg_type name, case-insensitively, to a DataType constant name. bool is stored as
	 * CHAR, text as NCLOB and bytea as BLOB, all date and time types collapse to DATETIME, and
	 * numeric and both float widths become DECIMAL. Any other type, e.g. uuid or jsonb, throws an
	 * IllegalArgumentException naming it, raised from createColumn inside the column query's row
	 * callback.
	 */
	private DataType convertDialectToKsqlDataType(String dataType) {
		String ksqlType;

		if(dataType.equalsIgnoreCase("SMALLINT") || dataType.equalsIgnoreCase("INT2")){
			ksqlType = "SMALLINT";
		}else if(dataType.equalsIgnoreCase("INTEGER") || dataType.equalsIgnoreCase("INT4")){
			ksqlType = "INT";
		}else if(dataType.equalsIgnoreCase("BIGINT") || dataType.equalsIgnoreCase("INT8")){
			ksqlType = "BIGINT";
		}else if(dataType.equalsIgnoreCase("CHAR") || dataType.equalsIgnoreCase("BPCHAR") || dataType.equalsIgnoreCase("BOOL")){
			ksqlType = "CHAR";
		}else if(dataType.equalsIgnoreCase("CHARACTER")){
			ksqlType = "NCHAR";
		}else if(dataType.equalsIgnoreCase("CHARACTER VARYING") || dataType.equalsIgnoreCase("VARCHAR")){
			ksqlType = "VARCHAR";
		}else if(dataType.equalsIgnoreCase("TEXT")){
			ksqlType = "NCLOB";
		}else if(dataType.equalsIgnoreCase("BYTEA")){
			ksqlType = "BLOB";
		}else if(dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP") || dataType.equalsIgnoreCase("TIMESTAMPTZ")
				|| dataType.equalsIgnoreCase("DATE") || dataType.equalsIgnoreCase("TIME") || dataType.equalsIgnoreCase("TIMETZ")){
			ksqlType = "DATETIME";
		}else if(dataType.equalsIgnoreCase("NUMERIC") || dataType.equalsIgnoreCase("FLOAT4") || dataType.equalsIgnoreCase("FLOAT8")){
			ksqlType = "DECIMAL";
		}else{
			throw new IllegalArgumentException("datatype : " + dataType);
		}

		return DataType.valueOf(ksqlType);
	}
}
