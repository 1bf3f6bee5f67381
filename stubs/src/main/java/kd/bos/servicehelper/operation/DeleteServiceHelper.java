// Stand-in for the host platform's DeleteServiceHelper: removes the rows a filter selects from the
// in-memory data store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the matching rows and returns how many there were. */
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : DataStore.find(entityName, filters, null)) {
            if (DataStore.delete(entityName, row.getPkValue())) {
                n++;
            }
        }
        return n;
    }
}
