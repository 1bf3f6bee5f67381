/*
 * Base class for form plugins. It adds CommonMethod's helpers, fills the new-model default
 * business model once a new record is created, reads a property of a basic data field's value, and
 * gives an empty hyperlink handler that subclasses can override.
 */
package kd.epm.eb.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * 表单插件基类
 */
public class AbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin
        implements CommonMethod, CellClickListener, HyperLinkClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after super, so the new record's data exists before the default field is read and
        // set.
        setBgDefaultField();
    }

    /**
     * 基础资料字段的属性值，字段为空时为空
     */
    public Object getValue(String field, String prop) {
        Object value = getModel().getValue(field);
        // Also null when the field holds something other than a DynamicObject.
        return value instanceof DynamicObject ? ((DynamicObject) value).get(prop) : null;
    }

    /**
     * Does nothing; subclasses override it to react to hyperlink clicks.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
