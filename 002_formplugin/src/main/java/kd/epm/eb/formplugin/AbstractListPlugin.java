/*
 * Base class for list plugins. It adds CommonMethod's helpers and sets the new-model default field
 * once data is bound.
 */
package kd.epm.eb.formplugin;

import java.util.EventObject;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * 列表插件基类
 */
public class AbstractListPlugin extends kd.bos.list.plugin.AbstractListPlugin
        implements CommonMethod, HyperLinkClickListener {

    /**
     * 新版体系默认字段在绑定数据后设置：列表插件在 afterCreateNewData 里才放好体系（getModelId 所读）
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after super, so the model id that getModelId reads is already in place.
        setBgDefaultField();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
