// Stand-in for the host platform's FlexPanelAp: the metadata of a flex panel built at run time and of the controls
// in it; createControl nests the items' maps. Layout settings are taken and not recorded.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    public void setDirection(String direction) {
    }

    public void setWrap(boolean wrap) {
    }

    public void setShrink(int shrink) {
    }

    public void setGrow(int grow) {
    }

    public void setAlignItems(String alignItems) {
    }

    /** A container holding the items' controls. */
    @Override
    public Control buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        items.forEach(item -> container.getItems().add(item.buildRuntimeControl()));
        return container;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>(items.size());
        items.forEach(item -> children.add(item.createControl()));
        control.put("items", children);
        return control;
    }
}
