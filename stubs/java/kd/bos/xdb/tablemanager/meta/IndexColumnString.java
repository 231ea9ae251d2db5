/*
 * Stand-in for the platform's kd.bos.xdb.tablemanager.meta.IndexColumnString: one column of an index or
 * primary key, spelled as the database reports it.
 */
package kd.bos.xdb.tablemanager.meta;

public class IndexColumnString {
    private final String column;
    public IndexColumnString(String column) {
        this.column = column;
    }

    public String getColumn() {
        return column;
    }
}
