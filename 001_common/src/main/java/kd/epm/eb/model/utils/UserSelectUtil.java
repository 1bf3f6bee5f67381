/*
 * Reads and stores the model the user last picked on a form, leaving the storage itself to
 * UserSelectUtils.
 */
package kd.epm.eb.model.utils;

import kd.bos.form.IFormView;
import kd.epm.eb.business.userselect.UserSelectUtils;

/**
 * 表单上的体系选择记忆（基于 UserSelectUtils）
 */
public class UserSelectUtil {

    /**
     * 新建页面时的体系：用户上次选择的体系；setValue 为 true 时同时填入体系字段
     */
    public static Long getModelIdAfterCreateNewData(IFormView view, String modelField, boolean setValue) {
        Long modelId = UserSelectUtils.getUserSelectModelId(view);
        // A null id leaves the field untouched, so a new page with no remembered model keeps its
        // default.
        if (setValue && modelId != null) {
            view.getModel().setValue(modelField, modelId);
        }
        return modelId;
    }

    public static void saveUserSelectWhenModelChange(IFormView view, Long modelId) {
        UserSelectUtils.saveUserSelectModelId(view, modelId);
    }
}
