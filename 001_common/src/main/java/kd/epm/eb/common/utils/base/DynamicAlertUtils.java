/*
 * Opens the eb_dynamicalert form as a modal dialog and passes the whole DynamicAlertPojo as JSON
 * in a custom parameter keyed by the pojo's class name. The caller's CloseCallBack receives the
 * result when the dialog closes.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.epm.eb.common.pojo.DynamicAlertPojo;

/**
 * 动态提示框：弹出确认页面，关闭时以ReturnDataToParentPojo的JSON返回用户的选择
 */
public class DynamicAlertUtils {

    public static final String FORM_ID = "eb_dynamicalert";

    public static void openDynamicAlert(IFormView formView, DynamicAlertPojo dynamicAlertPojo, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(FORM_ID);
        formShowParameter.setCaption(dynamicAlertPojo.getPageTitleString());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Size styling is applied only when a style pojo is present; otherwise no inline height or
        // width is set.
        if (dynamicAlertPojo.getStylePojo() != null) {
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight(dynamicAlertPojo.getStylePojo().getHeightString());
            styleCss.setWidth(dynamicAlertPojo.getStylePojo().getWidthString());
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        }
        // The opened form has to read this parameter under the same key, DynamicAlertPojo's full
        // class name.
        formShowParameter.setCustomParam(DynamicAlertPojo.class.getName(), JsonUtils.getJsonString(dynamicAlertPojo));
        formShowParameter.setCloseCallBack(closeCallBack);
        formView.showForm(formShowParameter);
    }
}
