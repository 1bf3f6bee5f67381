// Stand-in for the host platform's ORM storage: one in-memory table of DynamicObjects per entity
// name, one id generator, and the in-memory query engine behind QueryServiceHelper,
// BusinessDataServiceHelper, SaveServiceHelper, DeleteServiceHelper and ORM. Stored rows are
// copies: a caller's object changes the store only when saved again. Parts that the metadata's
// "tables" maps to SQL tables are read from and written to those tables of DB. Writes in a transaction scope
// are undone when it rolls back.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, JSONObject> MAPPINGS = new HashMap<>();

    private DataStore() {
    }

    /** A new id, above every id generated or stored so far. */
    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Empties every table, the SQL tables that entities' parts are mapped to included. */
    public static synchronized void clear() {
        TABLES.clear();
        MAPPINGS.forEach((entity, tables) -> tables.keySet().forEach(part -> {
            JSONObject m = tables.getJSONObject(part);
            DB.execute(null, "delete from " + m.getString("table"), new Object[0]);
            columns(m, "multi").values().forEach(mm -> DB.execute(null, "delete from " + ((JSONObject) mm).getString("table"), new Object[0]));
        }));
    }

    /** Copies of the stored rows of the entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            rows.add(loaded(row));
        }
        return rows;
    }

    /**
     * Stores a row given as a map: plain values by field name, a reference by id, an entry as a
     * list of row maps and a multi-reference as a list of ids. Returns the saved row (with its id).
     */
    public static synchronized DynamicObject insert(String entity, Map<String, ?> row) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(obj, row);
        save(obj);
        return obj;
    }

    private static void fill(DynamicObject obj, Map<String, ?> row) {
        for (Map.Entry<String, ?> e : row.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Collection && !(v instanceof DynamicObjectCollection)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object item : (Collection<?>) v) {
                    DynamicObject r = rows.addNew();
                    if (item instanceof Map) {
                        fill(r, (Map<String, ?>) item);
                    } else {
                        r.set("fbasedataid", item);
                    }
                }
            } else {
                obj.set(e.getKey(), v);
            }
        }
    }

    /** Gives the row and its entry rows ids where they have none, and stores a copy of it. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        push(obj);
        String entity = obj.getDataEntityType().getName();
        undo(entity, toId(obj.getPkValue()), table(entity).put(toId(obj.getPkValue()), obj.copy()));
    }

    /** In a transaction scope, the row is put back as it was (or removed, if it was not there) on rollback. */
    private static void undo(String entity, Long id, DynamicObject old) {
        TXHandle tx = TX.current();
        if (tx != null) {
            tx.onRollback(() -> {
                synchronized (DataStore.class) {
                    if (old == null) {
                        TABLES.get(key(entity)).remove(id);
                    } else {
                        TABLES.get(key(entity)).put(id, old);
                    }
                }
            });
        }
    }

    private static void assignIds(DynamicObject obj) {
        Long id = toId(obj.getPkValue());
        if (id == null || id == 0L) {
            obj.set("id", nextId());
        } else {
            IDS.accumulateAndGet(id, Math::max);
        }
        for (IDataEntityProperty p : new ArrayList<>(obj.getDataEntityType().getProperties())) {
            if (p instanceof DynamicCollectionProperty && obj.get(p.getName()) instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        DynamicObject old = table(entity).remove(toId(id));
        undo(entity, toId(id), old);
        remove(entity, mapping(entity), id);
        return old != null;
    }

    /**
     * The entity's "tables" metadata: the entity's own id or an entry name to {"table", "id", "parent" (the
     * owner's id), "seq", "columns": {field: column}, "multi": {field: {"table", "id", "parent", "value"}}}.
     */
    private static JSONObject mapping(String entity) {
        return MAPPINGS.computeIfAbsent(key(entity), k -> {
            JSONObject meta = EntityMetadataCache.loadMeta(entity);
            JSONObject tables = meta == null ? null : meta.getJSONObject("tables");
            return tables == null ? new JSONObject() : tables;
        });
    }

    /** Refreshes the mapped parts of the stored rows from their tables (a mapped entity's rows are its table's). */
    private static void pull(String entity, Map<Long, DynamicObject> rows) {
        JSONObject tables = mapping(entity);
        JSONObject head = tables.getJSONObject(entity);
        if (head != null) {
            Map<Long, DynamicObject> old = new HashMap<>(rows);
            rows.clear();
            for (Map<String, Object> r : select(head, null, null)) {
                Long id = toId(r.get(head.getString("id")));
                DynamicObject obj = old.containsKey(id) ? old.get(id) : new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                obj.set("id", id);
                columns(head, "columns").forEach((field, column) -> obj.set(field, r.get(column.toString())));
                rows.put(id, obj);
            }
        }
        for (String entry : tables.keySet()) {
            if (entry.equals(entity)) {
                continue;
            }
            JSONObject m = tables.getJSONObject(entry);
            JSONObject multi = columns(m, "multi");
            for (DynamicObject obj : rows.values()) {
                DynamicObjectCollection entryRows = obj.getDynamicObjectCollection(entry);
                entryRows.clear();
                for (Map<String, Object> r : select(m, m.getString("parent"), obj.getPkValue())) {
                    DynamicObject row = entryRows.addNew();
                    row.set("id", r.get(m.getString("id")));
                    columns(m, "columns").forEach((field, column) -> row.set(field, r.get(column.toString())));
                    for (String field : multi.keySet()) {
                        JSONObject mm = multi.getJSONObject(field);
                        for (Map<String, Object> v : select(mm, mm.getString("parent"), row.getPkValue())) {
                            DynamicObject item = row.getDynamicObjectCollection(field).addNew();
                            item.set("id", v.get(mm.getString("id")));
                            item.set("fbasedataid", v.get(mm.getString("value")));
                        }
                    }
                }
            }
        }
    }

    /** Writes the mapped parts of the row to their tables, in place of what they held for it. */
    private static void push(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        JSONObject tables = mapping(entity);
        remove(entity, tables, obj.getPkValue());
        for (String entry : tables.keySet()) {
            JSONObject m = tables.getJSONObject(entry);
            if (entry.equals(entity)) {
                insert(m, obj, null, null, 0);
                continue;
            }
            JSONObject multi = columns(m, "multi");
            int seq = 0;
            for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                insert(m, row, m.getString("parent"), obj.getPkValue(), ++seq);
                for (String field : multi.keySet()) {
                    JSONObject mm = multi.getJSONObject(field);
                    for (DynamicObject item : row.getDynamicObjectCollection(field)) {
                        Object itemId = item.getPkValue() == null ? nextId() : item.getPkValue();
                        DB.execute(null, "insert into " + mm.getString("table") + " (" + mm.getString("id") + ", "
                                + mm.getString("parent") + ", " + mm.getString("value") + ") values (?, ?, ?)",
                                new Object[] {itemId, row.getPkValue(), plain(item.get("fbasedataid"))});
                    }
                }
            }
        }
    }

    private static void insert(JSONObject m, DynamicObject row, String parent, Object parentId, int seq) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(m.getString("id"), row.getPkValue());
        if (parent != null) {
            values.put(parent, parentId);
        }
        if (m.getString("seq") != null) {
            values.put(m.getString("seq"), seq);
        }
        columns(m, "columns").forEach((field, column) -> values.put(column.toString(), plain(row.get(field))));
        DB.insertRows(m.getString("table"), List.of(values));
    }

    /** Deletes the row's rows from the mapped tables. */
    private static void remove(String entity, JSONObject tables, Object id) {
        for (String entry : tables.keySet()) {
            JSONObject m = tables.getJSONObject(entry);
            String owner = entry.equals(entity) ? m.getString("id") : m.getString("parent");
            JSONObject multi = columns(m, "multi");
            for (String field : multi.keySet()) {
                JSONObject mm = multi.getJSONObject(field);
                DB.execute(null, "delete from " + mm.getString("table") + " where " + mm.getString("parent") + " in (select "
                        + m.getString("id") + " from " + m.getString("table") + " where " + owner + " = ?)", new Object[] {plain(id)});
            }
            DB.execute(null, "delete from " + m.getString("table") + " where " + owner + " = ?", new Object[] {plain(id)});
        }
    }

    /** The table's rows (of the owner, when a parent column is given) as column to value, in seq or id order. */
    private static List<Map<String, Object>> select(JSONObject m, String parent, Object owner) {
        String sql = "select * from " + m.getString("table") + (parent == null ? "" : " where " + parent + " = ?")
                + " order by " + (m.getString("seq") != null ? m.getString("seq") + ", " : "") + m.getString("id");
        return DB.query(null, sql, parent == null ? new Object[0] : new Object[] {plain(owner)}, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** The mapping's "columns" or "multi" part (empty when not given). */
    private static JSONObject columns(JSONObject m, String part) {
        return m.getJSONObject(part) == null ? new JSONObject() : m.getJSONObject(part);
    }

    /** A copy of the stored row, or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject row = table(entity).get(toId(id));
        return row == null ? null : loaded(row);
    }

    /** The stored row of the type with that id (a copy), or a new row of the type holding only the id. */
    public static synchronized DynamicObject reference(DynamicObjectType type, Object id) {
        DynamicObject row = type == null ? null : table(type.getName()).get(toId(id));
        if (row != null) {
            return row.copy();
        }
        DynamicObject ref = new DynamicObject(type == null ? new DynamicObjectType() : type);
        ref.set("id", id);
        return ref;
    }

    /** Copies of the rows that some combination of entry rows lets pass all filters, sorted. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (matches(row, new HashMap<>(), filters)) {
                found.add(row);
                contexts.add(new HashMap<>());
            }
        }
        List<Integer> order = order(found, contexts, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        for (int i : order) {
            result.add(loaded(found.get(i)));
        }
        return result;
    }

    /**
     * Runs a query: select is "a, b.c as x, d y"; a selected entry field gives one result row per
     * entry row; a reference gives its id. The result columns are named by alias or path as written.
     */
    public static synchronized DataSet query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] parts = item.trim().split("\\s+(?i:as\\s+)?");
            if (!parts[0].isEmpty()) {
                paths.add(parts[0]);
                names.add(parts[parts.length - 1]);
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            for (Map<String, DynamicObject> context : contexts(row, paths)) {
                if (matches(row, context, filters)) {
                    rows.add(row);
                    contexts.add(context);
                }
            }
        }
        List<Object[]> result = new ArrayList<>();
        for (int i : order(rows, contexts, orderBy)) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            Object[] values = new Object[paths.size()];
            for (int c = 0; c < paths.size(); c++) {
                List<Object> found = values(rows.get(i), paths.get(c), contexts.get(i));
                values[c] = found.isEmpty() ? null : plain(found.get(0));
            }
            result.add(values);
        }
        return new DataSet(names.toArray(new String[0]), result);
    }

    /** Every combination of one row per entry that the selected paths name (none: one empty combination). */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject row, List<String> paths) {
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            String first = key(path.split("\\.")[0]);
            Object v = row.getDataEntityType().getProperty(first) == null ? null : row.get(first);
            if (v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isMultiReference()) {
                entries.add(first);
            }
        }
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        contexts.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            DynamicObjectCollection entryRows = (DynamicObjectCollection) row.get(entry);
            for (Map<String, DynamicObject> context : contexts) {
                if (entryRows.isEmpty()) {
                    context.put(entry, null);
                    next.add(context);
                }
                for (DynamicObject entryRow : entryRows) {
                    Map<String, DynamicObject> c = new HashMap<>(context);
                    c.put(entry, entryRow);
                    next.add(c);
                }
            }
            contexts = next;
        }
        return contexts;
    }

    private static boolean matches(DynamicObject row, Map<String, DynamicObject> context, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> values(row, path, context))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The indexes of the rows in the order "field [asc|desc], ..." gives (nulls first). */
    private static List<Integer> order(List<DynamicObject> rows, List<Map<String, DynamicObject>> contexts, String orderBy) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            order.add(i);
        }
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return order;
        }
        Comparator<Integer> cmp = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Integer> c = (a, b) -> {
                List<Object> va = values(rows.get(a), parts[0], contexts.get(a));
                List<Object> vb = values(rows.get(b), parts[0], contexts.get(b));
                Object x = va.isEmpty() ? null : plain(va.get(0));
                Object y = vb.isEmpty() ? null : plain(vb.get(0));
                int r = x == null || y == null ? (x == null ? (y == null ? 0 : -1) : 1) : compare(x, y);
                return desc ? -r : r;
            };
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        order.sort(cmp);
        return order;
    }

    /**
     * Every value the dotted path reaches from the row: references are followed to their current
     * stored row (a reference to no stored row has only its id), entries fan out (or use the row the
     * context picked), multi-references go through to the referenced rows.
     */
    public static synchronized List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> context) {
        String[] segs = path.trim().split("\\.");
        List<Object> current = new ArrayList<>();
        int start = 0;
        if (context.containsKey(key(segs[0]))) {
            current.add(context.get(key(segs[0])));
            start = 1;
        } else {
            current.add(row);
        }
        for (int i = start; i < segs.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object v : current) {
                step(v, segs[i], next, i > start);
            }
            current = next;
        }
        return current;
    }

    private static void step(Object v, String seg, List<Object> out, boolean reference) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            boolean through = rows.isMultiReference() && !key(seg).startsWith("fbasedataid");
            for (DynamicObject r : rows) {
                step(through ? r.get("fbasedataid") : r, seg, out, through);
            }
        } else if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            if (reference) {
                // a reference shows its current stored row; one that is not stored shows only its id
                DynamicObject stored = stored(d);
                out.add(stored != null ? stored.get(seg) : "id".equalsIgnoreCase(seg) ? d.getPkValue() : null);
            } else {
                out.add(d.get(seg));
            }
        } else {
            // a reference held as a bare id
            out.add(v != null && "id".equalsIgnoreCase(seg) ? v : null);
        }
    }

    /** A copy of a stored row whose references are replaced by copies of their current stored rows. */
    private static DynamicObject loaded(DynamicObject stored) {
        DynamicObject copy = stored.copy();
        refresh(copy);
        return copy;
    }

    private static void refresh(DynamicObject obj) {
        for (IDataEntityProperty p : new ArrayList<>(obj.getDataEntityType().getProperties())) {
            Object v = obj.get(p.getName());
            if (p instanceof DynamicComplexProperty && v instanceof DynamicObject) {
                DynamicObject stored = stored((DynamicObject) v);
                if (stored != null) {
                    obj.set(p.getName(), stored.copy());
                }
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    refresh(row);
                }
            }
        }
    }

    /** The value as compared and selected: a row gives its id, a locale text its text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    /**
     * Compares two values as the database would: numbers (and numeric text against numbers) by
     * value, flags against 1/0/"true", dates by time, the rest as text. A missing value counts as 0
     * against a number and as blank against text.
     */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            if (other instanceof Number) {
                return a == null ? compare(0L, b) : compare(a, 0L);
            }
            if (other instanceof String && ((String) other).trim().isEmpty()) {
                return 0;
            }
            return a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static BigDecimal number(Object v) {
        try {
            return v instanceof Number || v instanceof String ? new BigDecimal(v.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Long toId(Object id) {
        id = plain(id);
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        BigDecimal n = id == null ? null : number(id);
        return n == null ? null : n.longValue();
    }

    /** The stored row a reference points to, or null. */
    private static DynamicObject stored(DynamicObject ref) {
        Map<Long, DynamicObject> table = TABLES.get(key(String.valueOf(ref.getDataEntityType().getName())));
        return table == null ? null : table.get(toId(ref.getPkValue()));
    }

    private static Map<Long, DynamicObject> table(String entity) {
        Map<Long, DynamicObject> rows = TABLES.computeIfAbsent(key(entity == null ? "" : entity), k -> new LinkedHashMap<>());
        if (entity != null && !mapping(entity).isEmpty()) {
            pull(entity, rows);
        }
        return rows;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
