// Stand-in for the host platform's MulComboEdit: a multi-choice combo field's control; the choices a plug-in sets
// are recorded on the view.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
