/*
 * Builds and opens modal member-selection forms for one dimension of a model. The static factories
 * choose either the multi-select form or the single-select tree form. Both openF7 overloads go
 * through newShowParameter, which copies the model, dimension, business model, view and
 * root-selection flag into custom parameters, and the custom filters into the list filter. The
 * view overload always takes the business model's view and turns on multi-select. The field
 * overload cancels the field's own lookup, prefers the parameter's view when views are enabled,
 * and adds a serialized leaf-only setting.
 */
package kd.epm.eb.business.memberf7;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;

/**
 * 打开成员F7
 */
public class NewF7Utils {

    /**
     * 多选成员F7（返回 ListSelectedRowCollection）
     */
    public static final String MULTIPLE_F7 = "eb_dimviewmembermulitf7";

    /**
     * 单选树形成员F7（返回 ListSelectedRowCollection，行的数据含 viewid）
     */
    public static final String SINGLE_F7 = "eb_membersingletreef7";

    /**
     * Fetches the dimension from the model cache, which is created on demand for modelId.
     */
    public static Dimension getDimension(Long modelId, String dimNumber) {
        return ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
    }

    /**
     * 维度的多选F7；returnClass 是返回行的类名（此F7返回 ListSelectedRow）
     */
    public static MemberF7Parameter multipleF7(Long modelId, Dimension dimension, String returnClass) {
        // Only the form id, the model and the dimension number go into the parameter; dimension
        // must be non-null because its number is read.
        return new MemberF7Parameter(MULTIPLE_F7, modelId, dimension.getNumber());
    }

    /**
     * 以模态弹出F7：体系、维度、业务模型及其所用视图作为参数，附加过滤作为列表过滤；关闭时回调
     */
    public static void openF7(IFormView view, MemberF7Parameter param, CloseCallBack closeCallBack) {
        // The view id comes from the business model, whatever view the parameter carries.
        ListShowParameter show = newShowParameter(param, getBusModelViewId(param), closeCallBack);
        show.setMultiSelect(true);
        view.showForm(show);
    }

    /**
     * 维度的单选F7；returnClass 是返回行的类名（此F7返回 ListSelectedRow）
     */
    public static MemberF7Parameter singleF7(Long modelId, Dimension dimension, String returnClass) {
        return new MemberF7Parameter(SINGLE_F7, modelId, dimension.getNumber());
    }

    /**
     * 字段的F7改为弹出成员F7（字段自身的列表不再打开）：启用视图时用参数的视图，否则用业务模型所用视图；只能选明细时传给F7
     */
    public static void openF7(BeforeF7SelectEvent evt, MemberF7Parameter param, CloseCallBack closeCallBack) {
        // Cancelling stops the field's own list from opening, so only the member form is shown.
        evt.setCancel(true);
        // Example: with views enabled and view 5 set, the view is 5; with views disabled, or
        // enabled but with no view, the business model lookup is used.
        Long viewId = param.isEnableView() && param.getViewId() != null ? param.getViewId() : getBusModelViewId(param);
        ListShowParameter show = newShowParameter(param, viewId, closeCallBack);
        SingleTreeF7Parameter f7Parameter = new SingleTreeF7Parameter();
        f7Parameter.setOnlyLeaf(param.isOnlySelLeaf());
        // The leaf-only flag is Base64-serialized under the f7Parameter key, for the form to read
        // back.
        show.setCustomParam("f7Parameter", SerializationUtils.serializeToBase64(f7Parameter));
        ((Control) evt.getSource()).getView().showForm(show);
    }

    /**
     * 业务模型中该维度所用的视图 id
     */
    private static Long getBusModelViewId(MemberF7Parameter param) {
        return BusinessModelServiceHelper.getInstance().getViewId(param.getBusModelId(), param.getDimensionNumber(), param.getModelId());
    }

    /**
     * 模态的F7：体系、维度、业务模型、视图及能否选根成员作为参数，附加过滤作为列表过滤；关闭时回调
     */
    private static ListShowParameter newShowParameter(MemberF7Parameter param, Long viewId, CloseCallBack closeCallBack) {
        ListShowParameter show = new ListShowParameter();
        show.setFormId(param.getFormId());
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("model", param.getModelId());
        show.setCustomParam("dimensionNumber", param.getDimensionNumber());
        show.setCustomParam("bizModel", param.getBusModelId());
        // The view id is sent as text, so a null id becomes the string "null".
        show.setCustomParam("viewId", String.valueOf(viewId));
        show.setCustomParam("canSelectRoot", param.isCanSelectRoot());
        show.setListFilterParameter(new ListFilterParameter(param.getCustomFilters(), null));
        show.setCloseCallBack(closeCallBack);
        return show;
    }
}
