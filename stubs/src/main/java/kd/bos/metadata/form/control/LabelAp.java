// Stand-in for the host platform's LabelAp: the metadata of a label built at run time (text, clickable, colour; the
// font size is taken and not recorded).
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    private boolean clickable;
    private String foreColor;

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setFontSize(int fontSize) {
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("clickable", clickable);
        if (foreColor != null) {
            control.put("foreColor", foreColor);
        }
        return control;
    }
}
