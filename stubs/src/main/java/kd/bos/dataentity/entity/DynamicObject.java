// Stand-in for the platform's DynamicObject: a property bag of one entity or entry type, with
// case-insensitive names, dotted reference paths and coercing getters.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Values;

public class DynamicObject {

    private final EntityType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    /** The names this object holds a value for, in lower case. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name.toLowerCase());
    }

    /**
     * Any name or dotted path this stub holds no value for gives null. The platform's
     * DynamicObject throws when a property is not defined on its entity type.
     */
    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = values.get(key.substring(0, dot));
        String rest = key.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        // a reference held as its bare id
        return head != null && "id".equals(rest) ? head : null;
    }

    public void set(String name, Object value) {
        values.put(name.toLowerCase(), value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String name) {
        Long value = Values.toLong(get(name));
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = Values.toBigDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public String getString(String name) {
        return Values.toText(get(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.toBoolean(get(name)));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.toLowerCase();
        Object value = values.get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        // Any name that is not already held gets a new empty collection, which is stored on this
        // object. The platform throws for an entry that its entity type does not define.
        EntityType entryType = type instanceof MainEntityType ? ((MainEntityType) type).getEntryType(key) : new EntityType(key);
        DynamicObjectCollection entries = new DynamicObjectCollection(entryType, this);
        values.put(key, entries);
        return entries;
    }

    /** A deep copy: entries and references are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = (DynamicObjectCollection) v;
                DynamicObjectCollection copied = new DynamicObjectCollection(entries.getDynamicObjectType(), copy);
                entries.forEach(row -> copied.add(row.copy()));
                v = copied;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).copy();
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
