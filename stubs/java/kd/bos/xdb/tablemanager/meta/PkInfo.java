/*
 * Stand-in for the platform's kd.bos.xdb.tablemanager.meta.PkInfo: the primary key of a live table - its
 * constraint name and its columns in key order.
 */
package kd.bos.xdb.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;

public class PkInfo {
    private final String indexName;
    private final List<IndexColumnString> columnNameList = new ArrayList<>();

    public PkInfo(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }

    public List<IndexColumnString> getColumnNameList() {
        return columnNameList;
    }
}
