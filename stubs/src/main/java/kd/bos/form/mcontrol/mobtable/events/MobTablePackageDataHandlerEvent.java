// Stand-in for the host platform's event asking for a mobile table's data handler.
package kd.bos.form.mcontrol.mobtable.events;

import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;

public class MobTablePackageDataHandlerEvent {

    private MobTablePackageDataHandler mobTablePackageDataHandler;

    public MobTablePackageDataHandler getMobTablePackageDataHandler() {
        return mobTablePackageDataHandler;
    }

    public void setMobTablePackageDataHandler(MobTablePackageDataHandler mobTablePackageDataHandler) {
        this.mobTablePackageDataHandler = mobTablePackageDataHandler;
    }
}
