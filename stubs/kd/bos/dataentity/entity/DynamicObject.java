// Stand-in for the host platform's data object: a map of properties read and written by name,
// with dotted paths through references ("material.masterid"); "id" is the primary key.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /**
     * In this stub a name the object holds no value for gives null. The platform's DynamicObject
     * throws for a property that its entity type does not define.
     */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0 || values.containsKey(name)) {
            return values.get(key(name));
        }
        Object head = values.get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    /** Property names are not case-sensitive: the held name that matches, else the name itself. */
    private String key(String name) {
        if (!values.containsKey(name)) {
            for (String held : values.keySet()) {
                if (held.equalsIgnoreCase(name)) {
                    return held;
                }
            }
        }
        return name;
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject head = getDynamicObject(name.substring(0, dot));
            if (head != null) {
                head.set(name.substring(dot + 1), value);
            }
            return;
        }
        // Any name is registered on the shared type here, so setting an unknown property silently
        // adds it in this stub. The platform rejects a property its entity metadata lacks.
        type.registerProperty(name);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            if (rows != value) {
                rows.clear();
                rows.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.findProperty(name) != null;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof String) {
            return ((String) v).isEmpty() ? 0 : Integer.parseInt((String) v);
        }
        return (int) toLong(v);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (name.indexOf('.') > 0) {
            Object nested = get(name);
            return nested instanceof DynamicObjectCollection ? (DynamicObjectCollection) nested
                    : new DynamicObjectCollection(DynamicObjectType.of(name), this);
        }
        type.registerProperty(name);
        type.registerEntry(DynamicObjectType.of(name));
        DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.of(name), this);
        values.put(name, rows);
        return rows;
    }

    /** Names of the properties this object holds a value for. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** A copy of this object: entry rows are copied, referenced objects are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
            } else {
                copy.values.put(e.getKey(), v);
            }
        }
        return copy;
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
