/*
 * Upper-cases, in place, the names of every table, column, index and primary key in a PDModel. It
 * also upper-cases the column names that indexes and primary keys refer to.
 */
package kd.bos.designer.plugin.compare;

import java.util.ArrayList;
import java.util.List;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PDModel;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;

public class PDModelUtil {

	/**
	 * Changes the given model directly. A null model, table list or name throws
	 * NullPointerException.
	 */
	public static void setNumber2UpCase(PDModel pdModel) {
		List<Table> tables = pdModel.getTables();
		for (Table table : tables) {
			table.setNumber(table.getNumber().toUpperCase());
			for (Column column : table.getColumns()) {
				column.setNumber(column.getNumber().toUpperCase());
			}
			for (Index index : table.getIndexes()) {
				index.setNumber(index.getNumber().toUpperCase());
				// Collects the upper-cased names first, then clears and refills the list returned
				// by getColNumbers rather than setting a new one; for example, [fid, fname]
				// becomes [FID, FNAME].
				List<String> newColNumbers = new ArrayList<String>(index.getColNumbers().size());
				index.getColNumbers().forEach(number -> {
					newColNumbers.add(number.toUpperCase());
				});
				index.getColNumbers().clear();
				index.getColNumbers().addAll(newColNumbers);
			}
			PrimaryKey primaryKey = table.getPrimaryKey();
			// A table may have no primary key, so that step is skipped when it is null.
			if (primaryKey != null) {
				primaryKey.setNumber(primaryKey.getNumber().toUpperCase());
				List<String> colNumbers = primaryKey.getColNumbers();
				List<String> newColNumbers = new ArrayList<String>(colNumbers.size());
				primaryKey.getColNumbers().forEach(number -> {
					newColNumbers.add(number.toUpperCase());
				});
				primaryKey.getColNumbers().clear();
				primaryKey.getColNumbers().addAll(newColNumbers);
			}
		}
	}
}
