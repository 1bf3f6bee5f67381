/*
 * Builds the template-catalog tree of report-filling entries that an Excel-side client shows for
 * one entity, and also lists the report schemes of a model and their entity tree ids.
 * getExcelReportList loads the scheme and asks ReportPreparationListHelper for the scheme's entity
 * and template ids. It loads the templates and the report processes, drops in place the processes
 * that fail the template/entity permission check, and then looks up the scheme assignment and
 * submitting entities. buildExcelMap groups the surviving processes under root catalogs that
 * BuildCatalogTree expands recursively. The filtering must run before getSubmitOrg and
 * buildExcelMap, because both read the same list that filterEntityInTemplate shrinks.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeEntity;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.report.TemplateCatalog;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateEntityPermHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ExcelReportHelper {

    /**
     *
     * @param param
     *             modelId 模型id
     *             schemeId 方案id
     *             periodId 年份id
     *             versionId 版本id
     *             dataTypeId 数据类型id
     *             orgId 用户所属主体id
     */
    public List<TemplateCatalog> getExcelReportList(Map<String, Object> param) {

        //参数保存
        Long modelId = IDUtils.toLong(param.get("modelId"));
        // Keys here are camelCase ("modelId", "schemeId"), unlike getRptScheme, which reads
        // "modelid".
        Long schemeId = IDUtils.toLong(param.get("schemeId"));
        Long periodId = IDUtils.toLong(param.get("periodId"));
        Long versionId = IDUtils.toLong(param.get("versionId"));
        Long dataTypeId = IDUtils.toLong(param.get("dataTypeId"));
        Long orgId = IDUtils.toLong(param.get("orgId"));

        // A one-element set, because getReportProcessList accepts a set of entities; a null orgId
        // still makes the set non-empty, so the emptiness check below only tests the set, not the
        // id.
        Set<Long> orgIds = new HashSet<>(1);
        orgIds.add(orgId);

        //存放内容
        List<TemplateCatalog> templateCatalogs =new ArrayList<>(16);

        //参数校验
        if(modelId == null || CollectionUtils.isEmpty(orgIds) || schemeId == null
                || periodId == null || versionId == null || dataTypeId == null){
            // Any missing id ends the call with an empty, still mutable list rather than an
            // exception.
            return templateCatalogs;
        }

        // Only orgview and bizrange are loaded on the scheme, which is all this method reads from
        // it.
        DynamicObject scheme = getScheme(schemeId);

        if(scheme == null){
            return templateCatalogs;
        }

        // The scheme's org view drives the entity tree lookup, the permission filtering and every
        // baseInfo's orgViewId.
        Long orgViewId = scheme.getLong("orgview.id");

        // The quote map created next is handed both to getTemplateTreeIdSet and to
        // filterEntityInTemplate; if it is still empty there, that method computes its own copy
        // instead.
        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();

        //存放引用模板信息
        Map<Long, Set<Long>> entityIdQuoteInTemplate = new HashMap<>(16);

        //获取实体树ID集合
        Set<Long> temp = reportPreparationListHelper.getEntityTreeIdSet(modelId,
                schemeId, scheme.getLong("bizrange.id"), orgViewId);

        //获取方案下的模板树ID集合
        Set<Long> templateIdSet = reportPreparationListHelper.getTemplateTreeIdSet(modelId, schemeId, orgViewId, temp, entityIdQuoteInTemplate);

        //数据加载
        Map<Long, DynamicObject> templates = getTemplates(templateIdSet);

        //数据加载
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance()
                .getReportProcessList(modelId, periodId, dataTypeId,
                versionId, orgIds, templateIdSet);
        //实体与模板权限校验
        filterEntityInTemplate(modelId, schemeId, orgViewId, reportProcessList,
                entityIdQuoteInTemplate, templateIdSet);

        // Resolves to 0L when no eb_schemeassign row matches, and every built entry then carries
        // that 0 as its task process id.
        Long schemeAssignId = getSchemeAssignId(modelId, schemeId, periodId,
                versionId, dataTypeId);

        // Runs after filtering, so only the submitting entities of processes that passed the
        // permission check are queried.
        Map<Long, DynamicObject> submitOrgs = getSubmitOrg(reportProcessList);
        //数据组装
        templateCatalogs = buildExcelMap(modelId, orgViewId, reportProcessList, templates, schemeAssignId, submitOrgs);

        return templateCatalogs;
    }

    /**
     * Reads the lowercase key "modelid"; a scheme is returned only if some eb_schemeassign row of
     * the model refers to it.
     */
    public List<ExcelRptSchemeEntity> getRptScheme(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get("modelid"));
        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObject[] assignList = BusinessDataServiceHelper.load("eb_schemeassign", "id, scheme_id", filter.toArray());
        // One scheme id per assignment row, so a scheme assigned several times appears more than
        // once; the IN filter below collapses that.
        List<Long> schemeIdList = Arrays.stream(assignList).map(dyObj -> dyObj.getLong("scheme_id")).collect(Collectors.toList());
        // and() extends the same filter, so the second query also requires model = modelId on
        // eb_rptscheme besides the id list.
        filter.and("id", "in", schemeIdList);
        DataSet dimData;
        // Rows come newest id first, and the returned list keeps that order.
        dimData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_rptscheme",
                "id,number,name,modifydate,bizrange.id,orgview.id",
                filter.toArray(),
                "id desc");
        List<ExcelRptSchemeEntity> returns = new ArrayList<>(16);
        dimData.forEach(
                (row) -> {
                    ExcelRptSchemeEntity rptScheme = new ExcelRptSchemeEntity();
                    rptScheme.setModelId(modelId);
                    rptScheme.setId(row.getLong("id"));
                    rptScheme.setNumber(row.getString("number"));
                    rptScheme.setName(row.getString("name"));
                    rptScheme.setModifyTime(row.getDate("modifydate"));
                    rptScheme.setOrgviewId(row.getLong("orgview.id"));
                    rptScheme.setBizRangeId(row.getLong("bizrange.id"));
                    returns.add(rptScheme);
                }
        );
        return returns;
    }

    /**
     * A thin wrapper that passes the four ids straight to getEntityTreeIdSet, with no null checks
     * of its own.
     */
    public Set<Long> getEntityIdsByRptScheme(Map<String, Object> param) {

        Long modelId = IDUtils.toLong(param.get("modelId"));
        Long schemeId = IDUtils.toLong(param.get("schemeId"));
        Long bizRangeId = IDUtils.toLong(param.get("bizRangeId"));
        Long orgviewId = IDUtils.toLong(param.get("orgviewId"));

        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
        Set<Long> temp = reportPreparationListHelper.getEntityTreeIdSet(modelId,
                schemeId, bizRangeId, orgviewId);
        return temp;
    }

    /**
     * 获取指定报表方案
     *
     * @param schemeId 报表方案id
     * @return DynamicObject eb_rptscheme
     */
    private DynamicObject getScheme(Long schemeId) {
        // A null id returns null without querying; getExcelReportList has already rejected a null
        // schemeId, so this guard only matters to other callers.
        if (schemeId != null) {
            QFilter qFilter = new QFilter("id", "=", schemeId);
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle("eb_rptscheme", "orgview, bizrange",
                    qFilter.toArray());
            return scheme;
        }
        return null;
    }

    /**
     * 0L means "no assignment" both when an id is missing and when no row matches, so callers
     * cannot tell the two cases apart.
     */
    private Long getSchemeAssignId(Long modelId, Long schemeId, Long periodId, Long versionId, Long dataTypeId) {
        if (modelId == null || schemeId == null || periodId == null || versionId == null || dataTypeId == null) {
            return 0L;
        }

        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("year", "=", periodId);
        qFilter.and("scheme", "=", schemeId);
        qFilter.and("version", "=", versionId);
        qFilter.and("datatype", "=", dataTypeId);
        // queryOne returns a single row; if several assignments matched the five keys, only one id
        // would be used.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }

        return 0L;
    }

    private Map<Long, DynamicObject> getSubmitOrg(List<ReportProcess> reportProcessList) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        if (CollectionUtils.isEmpty(reportProcessList)) {
            return map;
        }

        // A set de-duplicates entities, so ten processes submitted by the same entity cost one id
        // in the IN filter.
        Set<Long> submitOrgIds = new HashSet<>(16);
        for (ReportProcess reportProcess : reportProcessList) {
            submitOrgIds.add(reportProcess.getSubmitEntity());
        }

        QFilter qFilter = new QFilter("id", "in", submitOrgIds);
        // Entities not found in epm_entitymembertree get no map entry; buildExcelMap then leaves
        // the submit-org fields unset.
        DynamicObjectCollection submitOrgs = QueryServiceHelper.query("epm_entitymembertree", "id,name,number", qFilter.toArray());
        if (!CollectionUtils.isEmpty(submitOrgs)) {
            for (DynamicObject dynamicObject : submitOrgs) {
                map.put(dynamicObject.getLong("id"), dynamicObject);
            }
        }

        return map;
    }

    private Map<Long, DynamicObject> getTemplates(Set<Long> ids) {

        Map<Long, DynamicObject> map = new HashMap<>(16);
        if (CollectionUtils.isEmpty(ids)) {
            return map;
        }

        // Selects the catalog id, name, number and parent with each template, so buildExcelMap
        // needs no further query per template.
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_templateentity",
                "id,number,name,templatetype,dataunit,templatecatalog.id,templatecatalog.name,templatecatalog.number,templatecatalog.parent",
                qFilter.toArray());

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            map.put(dynamicObject.getLong("id"), dynamicObject);
        }

        return map;
    }

    private List<TemplateCatalog> buildExcelMap(Long modelId, Long orgViewId, List<ReportProcess> reportProcessList,Map<Long, DynamicObject> templates, Long schemeAssignId, Map<Long, DynamicObject> submitOrgs) {
        List<TemplateCatalog> templateCatalog = new ArrayList<>(16);

        // Nothing to group when no process survived filtering or no template loaded; the catalog
        // query below is skipped too.
        if (CollectionUtils.isEmpty(reportProcessList) || templates.isEmpty()) {
            return templateCatalog;
        }

        //所有子模版
        List<ExcelReportList> excelReportLists = new ArrayList<>(reportProcessList.size());

        for (ReportProcess reportProcess : reportProcessList) {
            DynamicObject template = templates.get(reportProcess.getTemplateId());
            // A process whose template id did not load (for example, it is outside templateIdSet)
            // is silently left out.
            if (template == null) {
                continue;
            }
            ExcelReportList excelReportList = new ExcelReportList();
            //构建基本信息
            ExcelReportList.ExcelReportBaseInfo baseInfo = new ExcelReportList.ExcelReportBaseInfo();
            baseInfo.setModelId(modelId);//模型id
            baseInfo.setTemplateId(template.getLong("id"));//模板id
            baseInfo.setTemplateName(template.getString("name"));//模板名称
            baseInfo.setTemplateNumber(template.getString("number"));//模版编码
            baseInfo.setTemplateType(template.getLong("templatecatalog.id"));//后端分类节点id ID
            baseInfo.setTemplateTypeName(template.getString("templatecatalog.name"));//后端分类节点id 名称
            baseInfo.setTemplateTypeNumber(template.getString("templatecatalog.number"));//后端分类节点id 编码
            baseInfo.setParentId(template.getLong("templatecatalog.parent"));//父节点ID
            baseInfo.setProcessId(reportProcess.getId());//过程表主键id
            // The same schemeAssignId is stamped on every entry, since all processes share one
            // model, period, version and data type.
            baseInfo.setTaskProcessId(schemeAssignId);//报表填报方案id
            baseInfo.setOrgId(reportProcess.getEntityId());//实体id
            baseInfo.setOrgViewId(orgViewId);
            baseInfo.setProcessType(ProcessTypeEnum.REPORT.getNumber());
            //报表类型
            baseInfo.setReportType(template.getString("templatetype"));
            //数据单位
            baseInfo.setDataUnit(template.getInt("dataUnit"));
            excelReportList.setBaseInfo(baseInfo);

            //构建其他信息
            ExcelReportList.ExcelReportOtherInfo otherInfo = new ExcelReportList.ExcelReportOtherInfo();
            //报表状态
            otherInfo.setReportStatus(getStatus(reportProcess.getStatus()));
            //提交主体
            DynamicObject submitOrg = submitOrgs.get(reportProcess.getSubmitEntity());
            // Without a matching entity row the three submit-org fields stay at their defaults
            // while the submitter name is still set.
            if (submitOrg != null) {
                otherInfo.setSubmitOrgId(submitOrg.getLong("id"));
                otherInfo.setSubmitOrgNumber(submitOrg.getString("number"));
                otherInfo.setSubmitOrgName(submitOrg.getString("name"));
            }
            //提交人
            otherInfo.setSubmitor(reportProcess.getSubmitUserName());
            excelReportList.setOtherInfo(otherInfo);

            excelReportLists.add(excelReportList);
        }

        //获取所有模版分类
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Only enabled catalogs of this model take part, so a template filed under a disabled
        // catalog appears in no node.
        qFilter.and("enable", "=", "1");
        // Sorting by sequence fixes the order of both the root list and each child list, because
        // both are filtered out of this one collection.
        DynamicObjectCollection catalogs = QueryServiceHelper.query("eb_templatecatalog", "id,name,number,parent.id,longnumber,sequence", qFilter.toArray(),"sequence ASC");

        // Roots are the catalogs whose parent.id is 0; for example, catalogs A(parent 0), B(parent
        // A), C(parent 0) give roots A and C.
        List<DynamicObject> catalogRootNodes = catalogs.stream().filter(x -> x.getLong("parent.id") == 0L).collect(Collectors.toList());

        templateCatalog = new ArrayList<>(catalogRootNodes.size());

        for (DynamicObject catalog : catalogRootNodes) {
            TemplateCatalog currentCatalog = new TemplateCatalog();
            currentCatalog.setId(catalog.getLong("id"));
            currentCatalog.setName(catalog.getString("name"));
            currentCatalog.setNumber(catalog.getString("number"));
            currentCatalog.setLongNumber(catalog.getString("longnumber"));
            currentCatalog.setDesq(catalog.getInt("sequence"));
            currentCatalog.setParentId(catalog.getLong("parent.id"));   //父节点ID;


            // A template is attached only to its own catalog node, not to that node's ancestors.
            currentCatalog.setTemplates(excelReportLists.stream().filter(k->k.getBaseInfo().getTemplateType()==catalog.getLong("id")).collect(Collectors.toList()));

            BuildCatalogTree(currentCatalog, catalogs,excelReportLists);

            templateCatalog.add(currentCatalog);
        }

        return templateCatalog;
    }

    /**
     * Each call scans the whole catalog list for the direct children of currentCatalog, fills
     * their templates the same way as the roots, then recurses into each child, so the depth of
     * recursion equals the depth of the catalog tree.
     */
    private void BuildCatalogTree(TemplateCatalog currentCatalog, DynamicObjectCollection catalogs, List<ExcelReportList> templates) {
        List<TemplateCatalog> childCatalog = catalogs.stream().filter(x -> x.getLong("parent.id") == currentCatalog.getId()).map(x -> {
                    TemplateCatalog catalog1 = new TemplateCatalog();
                    catalog1.setId(x.getLong("id"));
                    catalog1.setName(x.getString("name"));
                    catalog1.setNumber(x.getString("number"));
                    catalog1.setLongNumber(x.getString("longnumber"));
                    catalog1.setDesq(x.getInt("sequence"));
                    catalog1.setParentId(x.getLong("parent.id"));   //父节点ID;

                    catalog1.setTemplates(templates.stream().filter(k -> k.getBaseInfo().getTemplateType() == x.getLong("id")).collect(Collectors.toList()));

                    return catalog1;
                }
        ).collect(Collectors.toList());

        // The children list is set even when empty, so leaf catalogs carry an empty list rather
        // than null.
        currentCatalog.setChilderns(childCatalog);

        for (TemplateCatalog catalog : childCatalog) {
            BuildCatalogTree(catalog, catalogs, templates);
        }
    }

    /**
     * 获取 报表填报状态
     */
    private String getStatus(String intStatus){
        // Switching on a String throws NullPointerException if the process status is null; codes
        // 0, 3, 5, 7 and 9 map to localized labels and any other code, such as "1", falls to the
        // default label.
        switch (intStatus) {
            case "0"://未编制
                return ResManager.loadKDString("未编制", "ExcelReportHelper_1", "epm-eb-formplugin", new Object[0]);
            case "3"://已提交
                return ResManager.loadKDString("已提交", "ExcelReportHelper_2", "epm-eb-formplugin", new Object[0]);
            case "5"://已审核
                return ResManager.loadKDString("已审核", "ExcelReportHelper_3", "epm-eb-formplugin", new Object[0]);
            case "7"://编制中
                return ResManager.loadKDString("编制中", "ExcelReportHelper_4", "epm-eb-formplugin", new Object[0]);
            case "9"://只读
                return ResManager.loadKDString("只读", "ExcelReportHelper_5", "epm-eb-formplugin", new Object[0]);
            default://无状态
                return ResManager.loadKDString("无状态", "ExcelReportHelper_6", "epm-eb-formplugin", new Object[0]);
        }
    }

    private void filterEntityInTemplate(Long modelId,Long schemeId, Long orgViewId, List<ReportProcess> reportProcessList, Map<Long, Set<Long>> entityIdQuoteInTemplate, Set<Long> templateIdSet) {
        // With no model cache the method returns before filtering, so every report process is
        // kept.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        if (modelCacheHelper == null) {
            return;
        }

        TemplateEntityPermHelper templateEntityPermHelper = new TemplateEntityPermHelper();
        // 获取所有模版的权限
        Map<Long, Set<Object>> templateEntityRangeMap = templateEntityPermHelper.getTemplateEntityRangeMap(schemeId);

        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();

        // 方案下的模版引用内容
        if (entityIdQuoteInTemplate == null || entityIdQuoteInTemplate.size() == 0) {
            // Reassigns only the local parameter, so the caller's map stays empty and does not
            // receive the computed quotes.
            entityIdQuoteInTemplate = reportPreparationListHelper
                    .entityIdQuoteInTemplate(templateIdSet, modelCacheHelper, schemeId,orgViewId, modelId);
        }

        // 引用外部的模版 (页面维度)
        Set<Long> quoteTemplateIdSetInPageDim = reportPreparationListHelper
                .getQuoteTemplateIdSetInPageDim(modelCacheHelper, modelId);

        // 缓存所有实体下的父级(模版中引用的内容)
        Map<String, List<Member>> entityRangeCache = new HashMap<>(16);

        // This check comes after the quote lookups above, so those lookups still run even when no
        // filtering happens.
        if (templateEntityRangeMap == null || templateEntityRangeMap.size() <= 0) {
            return;
        }

        // entityRangeCache is shared across the whole loop, letting canAddReportProcess reuse
        // member lists it already computed for an entity.
        Iterator<ReportProcess> iterator = reportProcessList.iterator();
        while (iterator.hasNext()) {
            ReportProcess reportProcess = iterator.next();
            Long entityId = reportProcess.getEntityId();
            Long templateId = reportProcess.getTemplateId();
            boolean canAdd = reportPreparationListHelper.canAddReportProcess(templateEntityRangeMap, templateId, entityId,
                    quoteTemplateIdSetInPageDim, entityIdQuoteInTemplate, modelCacheHelper, orgViewId, entityRangeCache);
            if (!canAdd) {
                // Removing through the iterator shrinks the caller's list in place without
                // ConcurrentModificationException; the list passed in must therefore support
                // removal.
                iterator.remove();
            }
        }
    }

}
