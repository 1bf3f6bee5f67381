// Stand-in for the project's model upgrade engine (record side): the upgrade records are rows of entity
// "eb_upgraderecord" in the data store (field status: PREUPGRADE, UPGRADING, SUCCESS, FAILED, ROLLFAILED,
// ROLLEDBACK); the newest one is the main record. Nothing is migrated.
package kd.epm.eb.business.ebupgrades.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class UpgradesRecordHelper {

    static final String ENTITY = "eb_upgraderecord";

    /** The newest upgrade record the filter (none: all) lets pass, or null. */
    public static DynamicObject getMainRecordNew(QFilter filter) {
        List<DynamicObject> records = DataStore.find(ENTITY, filter == null ? null : filter.toArray(), "id desc");
        return records.isEmpty() ? null : records.get(0);
    }

    static String mainStatus() {
        DynamicObject record = getMainRecordNew(null);
        return record == null ? null : record.getString("status");
    }

    static void setMainStatus(String status) {
        DynamicObject record = getMainRecordNew(null);
        record.set("status", status);
        DataStore.save(record);
    }
}
