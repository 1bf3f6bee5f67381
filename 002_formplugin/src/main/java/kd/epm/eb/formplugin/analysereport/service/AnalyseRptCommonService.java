/*
 * Replaces the set of users a report is published to. Every eb_analyserptuser row of the report is
 * deleted, then one row per given user is saved, carrying the report and model ids.
 */
package kd.epm.eb.formplugin.analysereport.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 分析报告的发布关系（eb_analyserptuser：用户、报告、体系）
 */
public class AnalyseRptCommonService {

    private static final String ENTITY = "eb_analyserptuser";

    /**
     * 报告发布给这些用户（替换原有的发布用户）
     */
    public static void updateUserAndRptRelation(Set<Long> userIds, Long rptId, Long modelId) {
        // Deleting first makes the call a full replace rather than a merge. With an empty userIds
        // the old rows are still removed and no new row is built.
        DeleteServiceHelper.delete(ENTITY, new QFilter("report", "=", rptId).toArray());
        DynamicObject[] rows = userIds.stream().map(userId -> {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("user", userId);
            row.set("report", rptId);
            row.set("model", modelId);
            return row;
        }).toArray(DynamicObject[]::new);
        SaveServiceHelper.save(rows);
    }
}
