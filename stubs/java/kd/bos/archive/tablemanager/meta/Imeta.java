/*
 * Stand-in for the platform's kd.bos.archive.tablemanager.meta.Imeta: reads the primary key and indexes of
 * a live table.
 */
package kd.bos.archive.tablemanager.meta;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public interface Imeta {
    /** The table's primary key, or null when it has none. */
    PkInfo queryPkInfo(DBRoute route, String table);

    /** The table's indexes other than the one backing its primary key, or null when the table doesn't exist. */
    List<IndexInfo> queryIndexInfos(DBRoute route, String table);
}
