package kd.epm.eb.formplugin;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** What a view recorded last, for the form tests. */
public final class Views {

    private Views() {
    }

    /** The view's last record (message, tip, control change ...). */
    public static String last(FormView view) {
        // Throws IndexOutOfBoundsException when nothing was recorded.
        return view.getRecords().get(view.getRecords().size() - 1);
    }

    /** The form the view showed last. */
    public static FormShowParameter lastShown(FormView view) {
        // Throws IndexOutOfBoundsException when no form was shown.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }
}
