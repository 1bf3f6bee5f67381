/*
 * Works out which application a form belongs to and builds the model filter for it; isBGModel only
 * forwards to NewEbAppUtil.
 */
package kd.epm.eb.model.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.NewEbAppUtil;

/**
 * 体系工具
 */
public class ModelUtil {

    public static boolean isBGModel(Long modelId) {
        return NewEbAppUtil.isNewEbModel(modelId);
    }

    /**
     * 当前应用下的体系过滤条件（可继续追加）
     */
    public static List<QFilter> getModelFilter(IFormView view) {
        // Returns a mutable list so callers can append more conditions before they query.
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("reporttype", "=", queryApp(view).getIndex()));
        return filters;
    }

    /**
     * 表单所在应用，未知应用按费用预算处理
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        // The first enum constant whose appnum equals the form's app id wins; a null or unmatched
        // app id falls through to EB.
        for (ApplicationTypeEnum application : ApplicationTypeEnum.values()) {
            if (application.getAppnum().equals(appId)) {
                return application;
            }
        }
        return ApplicationTypeEnum.EB;
    }
}
