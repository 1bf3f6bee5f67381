// Stand-in for the host platform's EntryAp: the metadata of an entry grid's columns built at run time;
// createControl lists the columns' maps, buildRuntimeControl gives a grid holding the columns' controls.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();
    private String overflow;

    public List<ControlAp> getItems() {
        return items;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    @Override
    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        items.forEach(item -> grid.getItems().add(item.buildRuntimeControl()));
        return grid;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> columns = new ArrayList<>(items.size());
        items.forEach(item -> columns.add(item.createControl()));
        control.put("columns", columns);
        return control;
    }
}
