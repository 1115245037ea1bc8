/*
 * Stand-in for the host platform's data object: field values of one record typed by the schema.
 * Dotted paths go through references, "<ref>_id" gives a reference's id, and a reference to a
 * stored record is filled from the store when one of its other fields is first read.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.host.DataStore;

public class DynamicObject implements Serializable {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    /** True while this object stands for a stored record whose fields are not read yet. */
    private boolean lazy;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A reference to the stored record {@code id} of {@code type}, filled on first read. */
    public static DynamicObject reference(DynamicObjectType type, long id) {
        DynamicObject ref = new DynamicObject(type);
        ref.values.put("id", id);
        ref.lazy = true;
        ref.state.setFromDatabase(true);
        return ref;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id") && type.getKind(name.substring(0, name.length() - 3)) == Kind.REF) {
            DynamicObject ref = (DynamicObject) get(name.substring(0, name.length() - 3));
            return ref == null ? 0L : ref.getLong("id");
        }
        if (lazy) {
            lazy = false;
            DataStore.get().fill(this);
            return get(name);
        }
        if (type.getKind(name) == Kind.ENTRY) {
            DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name));
            values.put(name, rows);
            return rows;
        }
        return null;
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getKind(name.substring(0, dot)) == Kind.REF) {
            DynamicObject head = getDynamicObject(name.substring(0, dot));
            if (head != null) {
                head.set(name.substring(dot + 1), value);
            }
            return;
        }
        if (type.getKind(name) == Kind.REF && !(value instanceof DynamicObject)) {
            long id = value == null || "".equals(value) ? 0L : Long.parseLong(value.toString());
            value = id == 0L ? null : DynamicObject.reference(DataStore.get().type(type.getRefTarget(name)), id);
        }
        if (lazy && !"id".equals(name)) {
            get(name);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return null;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Number ? new Date(((Number) value).longValue()) : (Date) value;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** Field values as they stand, without filling a reference from the store. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
