// Stand-in for the host platform's CustomControl: a control drawn by front-end script; the data a plug-in sends to it
// is recorded on the view.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public void setData(Object data) {
        record("data", data);
    }
}
