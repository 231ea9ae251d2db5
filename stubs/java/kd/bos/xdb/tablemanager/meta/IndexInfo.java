/*
 * Stand-in for the platform's kd.bos.xdb.tablemanager.meta.IndexInfo: an index of a live table - name,
 * display name, uniqueness and its columns in key order.
 */
package kd.bos.xdb.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;

public class IndexInfo {
    private final String indexName;
    private final boolean unique;
    private final List<IndexColumnString> columnNameList = new ArrayList<>();

    public IndexInfo(String indexName, boolean unique) {
        this.indexName = indexName;
        this.unique = unique;
    }

    public String getIndexName() {
        return indexName;
    }

    /** The name shown to the user: the index name. */
    public String getAliasName() {
        return indexName;
    }

    public boolean isUnique() {
        return unique;
    }

    public List<IndexColumnString> getColumnNameList() {
        return columnNameList;
    }
}
