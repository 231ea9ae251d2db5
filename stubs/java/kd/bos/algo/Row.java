/*
 * Stand-in for the platform's kd.bos.algo.Row: one row of a DataSet, read by field index (select order).
 */
package kd.bos.algo;

import java.sql.Timestamp;

import kd.bos.dataentity.utils.OrmUtils;

public class Row {
    private final Object[] values;

    public Row(Object[] values) {
        this.values = values;
    }

    public String getString(int index) {
        return (String) OrmUtils.convert(values[index], String.class);
    }

    /** The value as a long; a NULL reads as 0, as JDBC reads it. */
    public Long getLong(int index) {
        return (Long) OrmUtils.convert(values[index], long.class);
    }

    public Timestamp getTimestamp(int index) {
        return (Timestamp) OrmUtils.convert(values[index], Timestamp.class);
    }
}
