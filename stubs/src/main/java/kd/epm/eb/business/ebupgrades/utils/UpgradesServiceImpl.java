// Stand-in for the project's model upgrade engine (service side): running the pre-upgrade of a record starts the
// upgrade (the record becomes UPGRADING, which holds the lock); nothing is migrated.
package kd.epm.eb.business.ebupgrades.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class UpgradesServiceImpl {

    private static final UpgradesServiceImpl INSTANCE = new UpgradesServiceImpl();

    public static UpgradesServiceImpl getInstance() {
        return INSTANCE;
    }

    public void doPreUpgrades(DynamicObject record) {
        record.set("status", "UPGRADING");
        DataStore.save(record);
    }
}
