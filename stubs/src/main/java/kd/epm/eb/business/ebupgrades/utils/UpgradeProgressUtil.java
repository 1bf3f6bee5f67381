// Stand-in for the project's model upgrade engine (progress side): answers the upgrade flow's checks from the
// status of the main upgrade record (UpgradesRecordHelper); a roll-back only marks the record ROLLEDBACK.
package kd.epm.eb.business.ebupgrades.utils;

import java.util.List;

public class UpgradeProgressUtil {

    /** Rolls back a finished, failed or roll-back-failed upgrade; false when there is none. */
    public static boolean rollBack() {
        String status = UpgradesRecordHelper.mainStatus();
        if ("SUCCESS".equals(status) || "FAILED".equals(status) || "ROLLFAILED".equals(status)) {
            UpgradesRecordHelper.setMainStatus("ROLLEDBACK");
            return true;
        }
        return false;
    }

    /** Whether the data center's models are upgraded already. */
    public static boolean reUpgradeTest(List<Long> modelIds) {
        return "SUCCESS".equals(UpgradesRecordHelper.mainStatus());
    }

    public static boolean upgradeFailed() {
        return "FAILED".equals(UpgradesRecordHelper.mainStatus());
    }

    public static boolean upgradeRollFailed() {
        return "ROLLFAILED".equals(UpgradesRecordHelper.mainStatus());
    }

    /** Whether a pre-upgrade is pending for the models. */
    public static boolean doPreUpgrades(List<Long> modelIds) {
        return "PREUPGRADE".equals(UpgradesRecordHelper.mainStatus());
    }
}
