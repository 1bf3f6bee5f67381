// Stand-in for the host platform's ORM: new rows of a type and row counts, against the data store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }

    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        int n = 0;
        try (DataSet ds = DataStore.query(entityName, "id", filters, null, -1)) {
            while (ds.hasNext()) {
                ds.next();
                n++;
            }
        }
        return n;
    }
}
