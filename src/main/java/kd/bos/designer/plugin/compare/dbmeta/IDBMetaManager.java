/*
 * Contract for one call that yields Table models from a CommandContext and may throw any
 * exception.
 */
package kd.bos.designer.plugin.compare.dbmeta;

import java.util.Collection;

import kd.bos.datamodel.pdm.model.Table;

public interface IDBMetaManager {
	Collection<Table> queryAllTables(CommandContext ctx) throws Exception;

}
