/*
 * Stand-in for the host platform's DataSet: query rows read once, front to back.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements AutoCloseable {
    private final List<DynamicObject> rows;
    private int next;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** A new DataSet holding the rows of this one, then of the others. */
    public DataSet union(DataSet... others) {
        List<DynamicObject> all = new ArrayList<>(rows.subList(next, rows.size()));
        for (DataSet other : others) {
            all.addAll(other.rows.subList(other.next, other.rows.size()));
        }
        return new DataSet(all);
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
