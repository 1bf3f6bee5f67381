// Stand-in for the host platform's MobTablePackageDataHandler: gives the rows of a mobile table for its columns;
// the plain one gives none.
package kd.bos.form.mcontrol.mobtable;

import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;

public class MobTablePackageDataHandler {

    public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
        return new MobTableHandleResult();
    }
}
