/*
 * Stand-in for the platform's kd.bos.algo.Row: one row of a DataSet, read by field index (select order).
 */
package kd.bos.algo;

import java.sql.Timestamp;
import java.util.List;

import kd.bos.dataentity.utils.OrmUtils;

public class Row {
    private final List<String> fields;
    private final Object[] values;

    public Row(List<String> fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        return (String) OrmUtils.convert(get(index), String.class);
    }

    /** The value as a long; a NULL reads as 0, as JDBC reads it. */
    public Long getLong(int index) {
        return (Long) OrmUtils.convert(get(index), long.class);
    }

    public Timestamp getTimestamp(int index) {
        return (Timestamp) OrmUtils.convert(get(index), Timestamp.class);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (int i = 0; i < fields.size(); i++) {
            text.append(i == 0 ? "" : ", ").append(fields.get(i)).append('=').append(values[i]);
        }
        return text.append('}').toString();
    }
}
