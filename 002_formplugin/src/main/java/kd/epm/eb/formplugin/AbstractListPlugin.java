package kd.epm.eb.formplugin;

import java.util.EventObject;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * 列表插件基类
 */
public class AbstractListPlugin extends kd.bos.list.plugin.AbstractListPlugin
        implements CommonMethod, HyperLinkClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setBgDefaultField();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
