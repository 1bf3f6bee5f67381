/*
 * Singleton service that queries eb_reportprocess and maps each row to a ReportProcess. It filters
 * by equality on model, year, data type and version, plus an entity list.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表实例服务
 */
public class ReportProcessServiceImpl {

    private static final ReportProcessServiceImpl INSTANCE = new ReportProcessServiceImpl();

    public static ReportProcessServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 模型在期间、数据类型、版本下这些组织的报表实例；模板为空时不按模板过滤
     */
    public List<ReportProcess> getReportProcessList(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                    Collection<Long> orgIds, Collection<Long> templateIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        // periodId is matched against the year field.
        filter.and("year", "=", periodId);
        filter.and("datatype", "=", dataTypeId);
        filter.and("version", "=", versionId);
        // Org ids are always filtered. Template ids are filtered only when non-empty, so null or
        // empty means all templates.
        filter.and("entity", "in", orgIds);
        if (CollectionUtils.isNotEmpty(templateIds)) {
            filter.and("template", "in", templateIds);
        }
        List<ReportProcess> list = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess",
                "id,template,entity,status,approvebill,submitentity,submituser.name submitusername", filter.toArray())) {
            list.add(ReportProcess.of(row));
        }
        return list;
    }
}
