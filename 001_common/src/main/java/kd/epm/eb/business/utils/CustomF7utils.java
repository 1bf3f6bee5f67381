/*
 * Opens the modal member-range selection form for a dimension. It passes the model, dimension,
 * view and serialized range parameter, and reuses the parameter's close callback.
 */
package kd.epm.eb.business.utils;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;

/**
 * 打开成员范围选择（范围 F7）
 */
public class CustomF7utils {

    public static final String RANGE_F7_FORM_ID = "eb_multimemberrangef7";

    /**
     * 打开维度的范围选择，参数对象以 Base64 传入，关闭回调取自参数对象
     */
    public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, IFormView view, RangeF7Param rangeF7Param) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(RANGE_F7_FORM_ID);
        param.setCustomParam("model", modelId);
        param.setCustomParam("dimensionNumber", dimNumber);
        param.setCustomParam("viewId", viewId);
        // Serialized to Base64 so that the whole parameter object travels as one custom parameter.
        param.setCustomParam("parameter", SerializationUtils.serializeToBase64(rangeF7Param));
        param.getOpenStyle().setShowType(ShowType.Modal);
        // rangeF7Param must be non-null, since its callback is read here.
        param.setCloseCallBack(rangeF7Param.getCloseCallBack());
        view.showForm(param);
    }
}
