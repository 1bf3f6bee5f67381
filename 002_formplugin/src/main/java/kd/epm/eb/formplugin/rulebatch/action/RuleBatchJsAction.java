/*
 * Gives batch rule page actions a shared base. It keeps the owning plugin and the custom event
 * arguments, parses the event's JSON payload into a ModelPojo, and forwards requests for the
 * control, model ID, view, data model and page cache to the plugin. Subclasses reach page state
 * through these protected helpers instead of holding their own references.
 */
package kd.epm.eb.formplugin.rulebatch.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulebatch.RuleBatchPlugin;

public class RuleBatchJsAction {
    private RuleBatchPlugin plugin;
    protected CustomEventArgs args;

    public RuleBatchJsAction(RuleBatchPlugin plugin, CustomEventArgs args) {
        this.plugin = plugin;
        this.args = args;
    }

    public RuleBatchPlugin getPlugin() {
        return plugin;
    }

    /**
     * 根据事件获取JSON字符串中的ModelPojo对象参数信息
     * @return ModelPojo对象参数
     */
    protected ModelPojo getModelPojo(){
        // Parses again on each call, so the event argument string must be JSON that maps onto
        // ModelPojo.
        return JsonUtils.readValue(this.args.getEventArgs(), ModelPojo.class);
    }

    /**
     * 获取控件对象
     * @return 控件对象
     */
    protected CustomControl getCustomControl() {
        return this.plugin.getCustomControl();
    }

    /**
     * 获取模型ID
     * @return 模型ID
     */
    protected Long getModelId() {
        return this.plugin.getModelId();
    }

    /**
     * 获取数据模型对象
     * @return 数据模型
     */
    protected IDataModel getModel() {
        // Goes through getView, so this is always the data model of the plugin's current view.
        return this.getView().getModel();
    }

    /**
     * 获取页面视图对象
     * @return 视图对象
     */
    protected IFormView getView() {
        return this.plugin.getView();
    }

    /**
     * 获取缓存对象
     * @return 缓存对象
     */
    protected IPageCache getPageCache() {
        return this.plugin.getPageCache();
    }
}
