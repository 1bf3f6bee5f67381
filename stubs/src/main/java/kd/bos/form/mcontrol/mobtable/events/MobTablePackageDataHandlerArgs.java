// Stand-in for the host platform's MobTablePackageDataHandlerArgs: the columns a data handler fills rows for.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTablePackageDataHandlerArgs {

    private final List<MobTableColumn> mobTableColumns;

    public MobTablePackageDataHandlerArgs(List<MobTableColumn> mobTableColumns) {
        this.mobTableColumns = mobTableColumns;
    }

    public List<MobTableColumn> getMobTableColumns() {
        return mobTableColumns;
    }
}
