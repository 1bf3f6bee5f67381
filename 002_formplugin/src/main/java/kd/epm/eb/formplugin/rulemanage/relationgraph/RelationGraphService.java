/*
 * Opens the rule relation graph form in a new main tab and passes its input as custom parameters.
 * The input is either a rule id, or a model id with a ReportShowBizRuleBo serialized to JSON. Both
 * entry points share the same form setup through parameter.
 */
package kd.epm.eb.formplugin.rulemanage.relationgraph;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 规则关系图：一条规则的关系图，或从报表单元格追溯的数据链路
 */
public class RelationGraphService {

    public static final String FORM_ID = "eb_rulerelationgraph";

    public static void openRelationGraphByRuleIdLong(IFormView view, Long ruleId) {
        FormShowParameter param = parameter(ResManager.loadKDString("关系图", "RelationGraphService_0", "epm-eb-formplugin"));
        param.setCustomParam("ruleId", ruleId);
        view.showForm(param);
    }

    /**
     * 数据追踪：从追溯的第一条规则起；页面缓存中有分析画布上下文时一并传入
     */
    public static void openRelationGraphByReportShowBizRuleBo(IFormView view, ReportShowBizRuleBo reportShowBizRuleBo, Long modelId) {
        FormShowParameter param = parameter(ResManager.loadKDString("数据追踪", "RelationGraphService_1", "epm-eb-formplugin"));
        param.setCustomParam("modelId", modelId);
        param.setCustomParam("reportShowBizRuleBo", JsonUtils.getJsonString(reportShowBizRuleBo));
        // Copies the caller page's cached AnalysisContext string as it is; when the cache has no
        // entry, this passes null.
        param.setCustomParam("AnalysisContext", view.getPageCache().get("AnalysisContext"));
        view.showForm(param);
    }

    /**
     * Common setup of form id, caption and new-tab show type; callers only add their own
     * parameters.
     */
    private static FormShowParameter parameter(String caption) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(FORM_ID);
        param.setCaption(caption);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }
}
