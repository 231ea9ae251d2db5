/*
 * Stand-in for the platform's kd.bos.algo.DataSet: the rows an ORM query read; the rows are read in full
 * when the query runs, so close() has nothing left to free.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();

    public DataSet(List<Object[]> values) {
        for (Object[] row : values) {
            rows.add(new Row(row));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
