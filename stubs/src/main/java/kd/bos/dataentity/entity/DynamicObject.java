// Stand-in for the host platform's DynamicObject: one data row of an entity type. Property names are
// found in any case; a dotted name follows references and (first rows of) entries; a reference set
// by id is loaded from the data store. Names unknown to the type are added to it when set.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.DataStore;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        String key = key(name);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                head = rows.isEmpty() ? null : rows.get(0);
                if (head != null && rows.isMultiReference() && !key(rest).startsWith("fbasedataid")) {
                    head = ((DynamicObject) head).get("fbasedataid");
                }
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            // a reference held as a bare id
            return "id".equalsIgnoreCase(rest) ? head : null;
        }
        DynamicProperty prop = type.getProperty(name);
        if (prop == null && key.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (prop instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = new DynamicObjectCollection(
                    ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType(), this);
            values.put(key, rows);
            return rows;
        }
        return prop instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) prop).getDefaultValue() : null;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        int dot = name.lastIndexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            Object owner = get(name.substring(0, dot));
            if (!(owner instanceof DynamicObject)) {
                throw new IllegalArgumentException("no object at " + name.substring(0, dot) + " of " + type.getName());
            }
            ((DynamicObject) owner).set(name.substring(dot + 1), value);
            return;
        }
        DynamicProperty prop = type.getProperty(name);
        if (prop == null && key(name).endsWith("_id")) {
            // "<reference>_id" sets the reference by its id
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref == null || ref instanceof DynamicComplexProperty) {
                set(name.substring(0, name.length() - 3), value);
                return;
            }
        }
        if (prop == null) {
            prop = learn(name, value);
        }
        if (prop instanceof DynamicCollectionProperty && value instanceof Object[]) {
            // a multi-reference set by the ids of the rows it references
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType(), this);
            for (Object id : (Object[]) value) {
                rows.addNew().set("fbasedataid", id);
            }
            value = rows;
        }
        values.put(key(name), convert(prop, value));
    }

    private DynamicProperty learn(String name, Object value) {
        DynamicProperty prop;
        if (value instanceof DynamicObject) {
            DynamicComplexProperty complex = new DynamicComplexProperty();
            complex.setComplexType(((DynamicObject) value).getDynamicObjectType());
            prop = complex;
        } else if (value instanceof DynamicObjectCollection) {
            prop = new DynamicCollectionProperty(name, ((DynamicObjectCollection) value).getDynamicObjectType());
        } else {
            prop = new DynamicSimpleProperty(name, Object.class);
        }
        prop.setName(name);
        synchronized (type) {
            type.addProperty(prop);
        }
        return prop;
    }

    private static Object convert(DynamicProperty prop, Object value) {
        if (value == null) {
            return null;
        }
        if (prop instanceof DynamicComplexProperty) {
            if (value instanceof DynamicObject) {
                return value;
            }
            Long id = toLong(value);
            return id == null || id == 0L ? null : DataStore.reference(((DynamicComplexProperty) prop).getComplexType(), id);
        }
        if (!(prop instanceof DynamicSimpleProperty)) {
            return value;
        }
        Class<?> t = prop.getPropertyType();
        try {
            if (t == Long.class) {
                Long v = toLong(value);
                return v == null ? value : v;
            } else if (t == Integer.class && !(value instanceof Integer)) {
                Long v = toLong(value);
                return v == null ? value : Integer.valueOf(v.intValue());
            } else if (t == BigDecimal.class && !(value instanceof BigDecimal)) {
                return value instanceof Number || value instanceof String ? new BigDecimal(value.toString().trim()) : value;
            } else if (t == Boolean.class) {
                return toBoolean(value);
            } else if (t == Date.class && value instanceof String) {
                return toDate((String) value);
            } else if (t == String.class && !(value instanceof String)) {
                return value instanceof Date ? value : value.toString();
            }
        } catch (IllegalArgumentException e) {
            return value;
        }
        return value;
    }

    private static Long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return 0L;
            }
            try {
                return new BigDecimal(s).longValue();
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" as a date; blank is null. */
    private static Date toDate(String s) {
        s = s.trim();
        return s.isEmpty() ? null : Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
    }

    private static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Long v = toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof String ? toDate((String) v) : (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The collection under the name; an unset, unknown name gets an empty collection of plain rows. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectType itemType = new DynamicObjectType(name);
            itemType.addProperty(new DynamicSimpleProperty("id", Long.class));
            v = new DynamicObjectCollection(itemType, this);
            set(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** A copy of this row with copies of its entry rows; referenced rows are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
                v = rows;
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** The row's values; a referenced row shows as entity#id. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(type.getName())).append('{');
        for (IDataEntityProperty p : type.getProperties()) {
            if (values.containsKey(key(p.getName()))) {
                Object v = values.get(key(p.getName()));
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).type.getName() + "#" + ((DynamicObject) v).getPkValue();
                }
                sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(p.getName()).append('=').append(v);
            }
        }
        return sb.append('}').toString();
    }
}
