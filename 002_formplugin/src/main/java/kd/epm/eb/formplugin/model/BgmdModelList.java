/*
 * List plugin that subscribes to item clicks on the toolbarap control after the base registration,
 * and answers isNewEbForm by passing its view to NewEbAppUtil.
 */
package kd.epm.eb.formplugin.model;

import java.util.EventObject;

import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 体系列表
 */
public class BgmdModelList extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    public boolean isNewEbForm() {
        return NewEbAppUtil.isNewEbForm(this.getView());
    }
}
