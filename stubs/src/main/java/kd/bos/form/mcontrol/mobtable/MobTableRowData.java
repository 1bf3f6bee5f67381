// Stand-in for the host platform's MobTableRowData: one row of a mobile table, its row index and its values by
// column field key.
package kd.bos.form.mcontrol.mobtable;

import java.util.LinkedHashMap;
import java.util.Map;

public class MobTableRowData {

    private final int rowIndex;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public MobTableRowData(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setValue(String fieldKey, Object value) {
        values.put(fieldKey, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
