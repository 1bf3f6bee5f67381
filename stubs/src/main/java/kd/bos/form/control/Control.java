// Stand-in for the host platform's Control: one control of an open form (key, view, model); clicks reach its click
// listeners, and what a plug-in sets on it is recorded on the view.
package kd.bos.form.control;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {

    protected String key;
    protected IFormView view;
    protected IDataModel model;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model == null && view != null ? view.getModel() : model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /**
     * A new request: the listeners the former plug-in instances registered (every "...listeners" list) are dropped; a
     * control the new plug-ins supply again (onGetControl) hands over its listeners, the page keeping this one's state.
     */
    @SuppressWarnings("unchecked")
    public void resetListeners(Control supplied) {
        for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Collection.class.isAssignableFrom(f.getType()) && f.getName().toLowerCase().endsWith("listeners")) {
                    try {
                        f.setAccessible(true);
                        ((Collection<Object>) f.get(this)).clear();
                        if (supplied != null) {
                            ((Collection<Object>) f.get(this)).addAll((Collection<Object>) f.get(supplied));
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** The user clicks the control: before-click listeners may cancel, then the click listeners run. */
    public void fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            record("click", "cancelled");
            return;
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
    }

    /** The view shows the control's data again (updateView); a control that fetches its own data draws it here. */
    public void bindData() {
    }

    /** Records a change a plug-in made to this control on its view, as "key.what". */
    protected void record(String what, Object value) {
        if (view instanceof FormView) {
            ((FormView) view).record(key + "." + what, value);
        }
    }
}
