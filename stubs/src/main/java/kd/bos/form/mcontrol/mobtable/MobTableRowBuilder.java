// Stand-in for the host platform's MobTableRowBuilder: a new row for the given row index with an empty value for
// every column.
package kd.bos.form.mcontrol.mobtable;

import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTableRowBuilder {

    public static MobTableRowData buildTemplateRowData(int rowIndex, List<MobTableColumn> columns) {
        MobTableRowData row = new MobTableRowData(rowIndex);
        columns.forEach(c -> row.setValue(c.getFieldKey(), null));
        return row;
    }
}
