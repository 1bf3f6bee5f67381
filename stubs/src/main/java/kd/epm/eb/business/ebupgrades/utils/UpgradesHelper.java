// Stand-in for the project's model upgrade engine (lock side): the upgrade lock is held while the main upgrade
// record (UpgradesRecordHelper) is UPGRADING.
package kd.epm.eb.business.ebupgrades.utils;

public class UpgradesHelper {

    public static boolean isUpLocked() {
        return "UPGRADING".equals(UpgradesRecordHelper.mainStatus());
    }
}
