/*
 * Reads analysis report templates. getTempData copies one template's id, model, business model and
 * enable flag into an AnalyseReportTemplate, and queryShareUserIdsFromTemp collects the ids of the
 * users the template is shared with.
 */
package kd.epm.eb.formplugin.analysereport.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.utils.ConvertUtils;

/**
 * 分析报告模板（eb_analysereporttemplate）
 */
public class AnalyseRptTemplateService {

    private static final String ENTITY = "eb_analysereporttemplate";

    public static AnalyseReportTemplate getTempData(Long tempId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id,model,bizmodel,enable", new QFilter("id", "=", tempId).toArray());
        if (row == null) {
            // A missing template is raised as a business error, so callers never receive null.
            throw new KDBizException("not find report template: " + tempId);
        }
        AnalyseReportTemplate template = new AnalyseReportTemplate();
        template.setId(row.getLong("id"));
        template.setModelid(row.getLong("model"));
        template.setBizModelid(row.getLong("bizmodel"));
        template.setEnable(row.getBoolean("enable"));
        return template;
    }

    /**
     * 模板的分享用户
     */
    public static Set<Long> queryShareUserIdsFromTemp(Long tempId) {
        Set<Long> userIds = new HashSet<>(16);
        DynamicObject template = BusinessDataServiceHelper.loadSingle(tempId, ENTITY);
        // Each shareusers row holds the user id in fbasedataid, and the set drops repeated ids.
        template.getDynamicObjectCollection("shareusers").forEach(row -> userIds.add(ConvertUtils.toLong(row.get("fbasedataid"))));
        return userIds;
    }
}
