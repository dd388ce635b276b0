/*
 * Stand-in for the host platform's Row: one row of a DataSet.
 */
package kd.bos.algo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Long getLong(String field) {
        return values.get(field) == null ? null : values.getLong(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }

    public Date getDate(String field) {
        return values.getDate(field);
    }
}
