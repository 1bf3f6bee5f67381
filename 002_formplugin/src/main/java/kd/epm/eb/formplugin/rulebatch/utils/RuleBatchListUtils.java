/*
 * Opens the batch rule list for a model in a new main tab. The model context is passed as a JSON
 * custom parameter keyed by the context class name, and the caller's close callback is registered.
 */
package kd.epm.eb.formplugin.rulebatch.utils;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulebatch.pojo.RuleBatchListPageContextPojo;

/**
 * 批量取数规则列表公共处理工具类
 */
public class RuleBatchListUtils {

    /**
     * 打开批量取数规则列表页面
     * @param formView 当前视图
     * @param ruleBatchListPageContextPojo 页面数据上下文
     * @param closeCallBack 关闭回调
     */
    public static void open(IFormView formView, RuleBatchListPageContextPojo ruleBatchListPageContextPojo, CloseCallBack closeCallBack){
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("eb_rulebatch");
        // The page ID joins the form ID, model ID and calling page ID, for example "eb_rulebatch"
        // + 100 + "_" + the caller's page ID, so reopening the same model from the same page gives
        // the same ID; a null model ID becomes the text "null".
        listShowParameter.setPageId(listShowParameter.getBillFormId() + ruleBatchListPageContextPojo.getModelIdLong() + "_" + formView.getPageId());
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCloseCallBack(closeCallBack);
        listShowParameter.setCustomParam(RuleBatchListPageContextPojo.class.getName(),JsonUtils.getJsonString(ruleBatchListPageContextPojo));
        formView.showForm(listShowParameter);
    }
}
