// Stand-in for the host platform's QueryServiceHelper: queries of the in-memory data store. The
// select list "a, b.c as x, d y" gives plain rows whose properties are the aliases or the paths as
// written; a reference gives its id; a selected entry field gives one row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * The query methods, exists by filter and queryPrimaryKeys all end in DataStore.query with the
 * select list, filters, order and row cap, where -1 means no cap; the algoKey argument is not used
 * by any overload. toCollection gives the resulting DataSet a type with one Object-typed property
 * per field name and copies each row into it by position. queryOne caps the query at 1 row and
 * gives null when nothing matches.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return toCollection(entityName, DataStore.query(entityName, selectFields, filters, orderBys, top));
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return DataStore.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return DataStore.query(entityName, selectFields, filters, orderBys, top);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.query(entityName, "id", filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.load(entityName, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (Row row : DataStore.query(entityName, "id", filters, orderBys, top)) {
            ids.add(row.get(0));
        }
        return ids;
    }

    private static DynamicObjectCollection toCollection(String entityName, DataSet ds) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        String[] names = ds.getRowMeta().getFieldNames();
        for (String name : names) {
            type.addProperty(new DynamicSimpleProperty(name, Object.class));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : ds) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], row.get(i));
            }
            rows.add(obj);
        }
        return rows;
    }
}
