/*
 * Stand-in for the host platform's DynamicObject: a property bag with its entity name. Names are
 * case-insensitive; "x_id" gives the primary key of the object held in x; a dotted path walks
 * referenced objects unless the dotted key is held as it is.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The held values by lower-case name, for the stand-in's own copying and printing. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public void set(String name, Object value) {
        values.put(name.toLowerCase(Locale.ROOT), value);
    }

    public Object get(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (key.endsWith("_id")) {
            Object held = values.get(key.substring(0, key.length() - 3));
            return held instanceof DynamicObject ? ((DynamicObject) held).getPkValue() : held;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object held = values.get(key.substring(0, dot));
            return held instanceof DynamicObject ? ((DynamicObject) held).get(key.substring(dot + 1)) : null;
        }
        return null;
    }

    public Object getPkValue() {
        Object id = get("id");
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).signum() != 0;
        }
        return value != null && ("1".equals(value) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** An entry that the bill does not hold yet is created empty, as the host's entries always exist. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && name.indexOf('.') < 0) {
            value = new DynamicObjectCollection(name);
            set(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** A copy of this object: entry rows are copied too, referenced objects when deep is set. */
    public DynamicObject copy(boolean deep) {
        DynamicObject copy = new DynamicObject(entityName);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getEntryName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy(deep));
                }
                value = rows;
            } else if (deep && value instanceof DynamicObject) {
                value = ((DynamicObject) value).copy(true);
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }
}
