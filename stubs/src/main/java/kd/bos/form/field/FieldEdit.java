// Stand-in for the host platform's FieldEdit: the control that edits one field of the form's model (same key).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
