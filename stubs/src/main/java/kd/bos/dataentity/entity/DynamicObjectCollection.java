/*
 * Stand-in for the host platform's DynamicObjectCollection: the rows of an entry.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entryName;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(String entryName) {
        this.entryName = entryName;
    }

    public String getEntryName() {
        return entryName;
    }

    /** Appends a new row with the next seq. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entryName);
        row.set("seq", Long.valueOf(size() + 1));
        add(row);
        return row;
    }
}
