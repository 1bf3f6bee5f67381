/*
 * Builds the approval-bill submission parameters for budget report processes, overriding the hooks
 * of CommitCommandBGMTask with report-specific values. getApproveBillParams wraps the collected
 * report/template records in an ApproveBillSubMitInfo, then dispatches on the button key to fill
 * data type, version and year period from the first grid row, the form header fields or the page
 * cache. The template records come from one of three sources: a grid row (batchGetTempInfo), the
 * page cache (setOtherParamFromViewSingle), or every report process of the current organization,
 * filtered by status (orgGetTempInfo).
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.spread.template.ITemplateModel;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Report variant of the commit command: process type REPORT, entry grid "billlist_entity" and
 * batch button "btn_batchcommit".
 */
public class CommitCommandBGMReport extends CommitCommandBGMTask {

    public CommitCommandBGMReport(String key) {
        super(key);
    }

    @Override
    protected int getProcessType() {
        return ProcessTypeEnum.REPORT.getIndex();
    }

    @Override
    protected String getFormEntity() {
        return "billlist_entity";
    }

    @Override
    protected ITemplateModel getTemplateModel() {
        // Casts formPlugin to IReportBySchemePlugin, so a plugin that does not implement it fails
        // here with a ClassCastException.
        return ((IReportBySchemePlugin) this.formPlugin).getReportProcessPlugin().getTemplateModel();
    }

    @Override
    protected boolean isClosed() {
        return false;
    }

    @Override
    protected String getCommitBTNName() {
        return "btn_batchcommit";
    }

    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps) {
        ApproveBillSubMitInfo bgmBill = new ApproveBillSubMitInfo();

        bgmBill.setBtnKey(key);
        bgmBill.setRptProcessType(getProcessType());
        bgmBill.setRptTemps(rptTemps);

        //维度信息
        ApproveBillSubMitDim submitDims = new ApproveBillSubMitDim();
        bgmBill.setSubmitDims(submitDims);

        //tempid
        submitDims.setTempIds(ApproveBillCommon.getTempIds(rptTemps));
        //模型id
        submitDims.setModelId(this.formPlugin.getModelId());
        //组织id
        submitDims.setOrgId(rptTemps.iterator().next().getOrgId());

        // Must run after submitDims is attached to bgmBill, because the helpers write into
        // bgmBill.getSubmitDims(). They may also set viewId, which the later null check then
        // keeps.
        getPeiodVersionDataTypeInfo(bgmBill);

        // The scheme assignment query matches on the year, data type and version IDs filled in
        // just above by the org branch. bizModelId is null when no assignment matches. The org
        // number lookup is used without a null check, so the org id must exist in the entity
        // member tree. Commit type "2" marks an org-level commit and "1" every other key.
        if("orgcommit".equals(key)){
            DynamicObject schemecondition = (DynamicObject) this.formView.getModel().getValue("schemecondition");
            QFilter qf = new QFilter("scheme.id", "=", schemecondition.getLong("id")).and(new QFilter("year.id", "=", submitDims.getYearPeriodId()));
            qf.and(new QFilter("datatype.id", "=", submitDims.getDataTypeId()).and(new QFilter("version.id", "=", submitDims.getVersionId())));
            DynamicObject taskList = QueryServiceHelper.queryOne("eb_schemeassign", "bizrange.id bizrangid", qf.toArray());
            submitDims.setBizModelId(taskList == null ? null : taskList.getLong("bizrangid"));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(), "number", new QFilter("id", "=", submitDims.getOrgId()).toArray());
            submitDims.setOrgNumber(dynamicObject.getString("number"));
            submitDims.setCommitType("2");
            String selectOrg = this.formView.getPageCache().get("select_org");
            submitDims.setSelectOrg(selectOrg);
        }else{
            submitDims.setCommitType("1");
        }
        //viewid
        if(submitDims.getViewId()==null){
            Long viewId = IDUtils.toLong(this.pageCache.get("CURRENT_ORG_VIEW"));
            submitDims.setViewId(CommitCommandUtil.changeViewId(viewId));
        }

        return bgmBill;
    }

    /**
     * Returns null for an empty business range id. Otherwise it looks up the Entity dimension view
     * for that range under the current model and normalizes it through
     * CommitCommandUtil.changeViewId.
     */
    protected Long getOrgViewId(String bizRangeId) {
        if (StringUtils.isEmpty(bizRangeId)) {
            return null;
        }

        Long viewId = BusinessModelServiceHelper.getInstance()
                .getViewId(IDUtils.toLong(bizRangeId), SysDimensionEnum.Entity.getNumber(),
                        this.formPlugin.getModelId());
        return CommitCommandUtil.changeViewId(viewId);
    }

    //获取周期，版本，数据类型
    protected void getPeiodVersionDataTypeInfo(ApproveBillSubMitInfo bgmBill) {
        // The two batch keys are compared case-insensitively, but "orgcommit" is compared exactly.
        // Any other key, such as a single report's commit button, reads the page cache.
        if (bgmBill.getBtnKey().equalsIgnoreCase("btn_batchcommit") || bgmBill.getBtnKey().equalsIgnoreCase("examinecheck_inlist")) {
            getPeiodVersionDataTypeInfoBatch(bgmBill);
        } else if("orgcommit".equals(bgmBill.getBtnKey())){// 组织级别提交预算表
            getPeiodVersionDataTypeInfoOrg(bgmBill);
        } else {// 单个提交
            getPeiodVersionDataTypeInfoSingle(bgmBill);
        }
    }


    /**
     * 获取组织级别：周期，版本，数据类型
     * @param bgmBill
     */
    private void getPeiodVersionDataTypeInfoOrg(ApproveBillSubMitInfo bgmBill){
        // Each header field is copied only when set, so a missing field leaves that dimension
        // null. Unlike the batch path, the scheme's org view id is stored without changeViewId,
        // and it is 0 when there is no scheme condition.
        DynamicObject dynamicObject = null;
        if ((dynamicObject = ((DynamicObject) this.formView.getModel().getValue("datatype"))) != null) {
            bgmBill.getSubmitDims().setDataTypeId(dynamicObject.getLong("id"));
            bgmBill.getSubmitDims().setDataTypeNumber(dynamicObject.getString("number"));
        }
        if ((dynamicObject = ((DynamicObject) this.formView.getModel().getValue("version"))) != null) {
            bgmBill.getSubmitDims().setVersionId(dynamicObject.getLong("id"));
            bgmBill.getSubmitDims().setVersionNumber(dynamicObject.getString("number"));
        }
        if ((dynamicObject = ((DynamicObject) this.formView.getModel().getValue("year"))) != null) {
            bgmBill.getSubmitDims().setYearPeriodId(dynamicObject.getLong("id"));
            bgmBill.getSubmitDims().setYearPeriodNumber(dynamicObject.getString("number"));
        }
        DynamicObject schemecondition = (DynamicObject)this.formView.getModel().getValue("schemecondition");
        bgmBill.getSubmitDims().setViewId(schemecondition==null?0L:schemecondition.getLong("orgview.id"));
    }

    /**
     * 获取单个报表：周期，版本，数据类型
     * @param bgmBill
     */
    private void getPeiodVersionDataTypeInfoSingle(ApproveBillSubMitInfo bgmBill){
        // IDUtils.toLong converts the cached strings into IDs. The number strings are copied as
        // they are, so a missing cache entry leaves that number null.
        Long dataTypeId = IDUtils.toLong(this.pageCache.get("CURRENT_DATATYPE"));
        Long periodId = IDUtils.toLong(this.pageCache.get("CURRENT_PERIOD"));
        Long versionId = IDUtils.toLong(this.pageCache.get("CURRENT_VERSION"));
        bgmBill.getSubmitDims().setDataTypeId(dataTypeId);
        bgmBill.getSubmitDims().setVersionId(versionId);
        bgmBill.getSubmitDims().setYearPeriodId(periodId);
        String dataTypeNumber = this.pageCache.get("CURRENT_DATATYPE_NUMBER");
        String periodNumber = this.pageCache.get("CURRENT_PERIOD_NUMBER");
        String versionNumber = this.pageCache.get("CURRENT_VERSION_NUMBER");
        bgmBill.getSubmitDims().setDataTypeNumber(dataTypeNumber);
        bgmBill.getSubmitDims().setVersionNumber(versionNumber);
        bgmBill.getSubmitDims().setYearPeriodNumber(periodNumber);
    }

    /**
     * 获取批量选中行：周期，版本，数据类型
     * @param bgmBill
     */
    private void getPeiodVersionDataTypeInfoBatch(ApproveBillSubMitInfo bgmBill){
        // Dimensions are read from entry row 0, not from the selected rows, so the first grid
        // row's data type, version and year stand for every selected row. Each cast value is
        // dereferenced without a null check. With no selection, only a message is shown and the
        // dimensions stay unset.
        String entryName = this.getFormEntity();
        EntryGrid reportLs = this.formView.getControl(entryName);
        int[] selectRows = reportLs.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {
            bgmBill.getSubmitDims().setDataTypeId(((DynamicObject)this.formView.getModel().getValue("datatype", 0)).getLong("id"));
            bgmBill.getSubmitDims().setDataTypeNumber(((DynamicObject)this.formView.getModel().getValue("datatype", 0)).getString("number"));
            bgmBill.getSubmitDims().setVersionId(((DynamicObject)this.formView.getModel().getValue("version", 0)).getLong("id"));
            bgmBill.getSubmitDims().setVersionNumber(((DynamicObject)this.formView.getModel().getValue("version", 0)).getString("number"));
            bgmBill.getSubmitDims().setYearPeriodId(((DynamicObject)this.formView.getModel().getValue("year", 0)).getLong("id"));
            bgmBill.getSubmitDims().setYearPeriodNumber(((DynamicObject)this.formView.getModel().getValue("year", 0)).getString("number"));
            DynamicObject schemecondition = (DynamicObject)this.formView.getModel().getValue("schemecondition");
            long id = 0L;
            if(schemecondition!=null){
                id = CommitCommandUtil.changeViewId(schemecondition.getLong("orgview.id"));
            }

            bgmBill.getSubmitDims().setViewId(id);
        } else {
            this.formView.showMessage(ResManager.loadKDString("请选择报表", "CommitCommandCommon_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    protected void setOtherParamFromViewSingle(ApproveBillRptTemp rptTemp) {
        //报表
        rptTemp.setRptId(IDUtils.toLong(this.pageCache.get("current_report_id")));
        //组织
        rptTemp.setOrgId(IDUtils.toLong(this.pageCache.get("current_org")));
    }

    @Override
    protected ApproveBillRptTemp batchGetTempInfo(Integer row, IFormView formView) {
        ApproveBillRptTemp returns = new ApproveBillRptTemp();
        DynamicObject entryRowEntity = formView.getModel().getEntryRowEntity(getFormEntity(), row);
        String reportName = (String) formView.getModel().getValue("reportname", row);
        DynamicObject process = entryRowEntity.getDynamicObject("process");
        if (process != null && process.getDynamicObject("template") != null) {
            returns.setRptId(process.getLong("id"));

            returns.setTempId(process.getDynamicObject("template").getLong("id"));
            returns.setTempName(reportName);
            QFilter qFilter = new QFilter("id", "=", process.getDynamicObject("template").getLong("id"));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templateentity", "templatetype", qFilter.toArray());
            returns.setRptType(dynamicObject.getString("templatetype"));
            returns.setTaskListId(((DynamicObject) formView.getModel().getValue("schemecondition")).getLong("id"));
            returns.setOrgId(process.getDynamicObject("entity").getLong("id"));
            returns.setStatus(process.getString("status"));
            returns.setApproveBillId(process.getDynamicObject("approvebill") == null ? 0L : process.getDynamicObject("approvebill").getLong("id"));
            return returns;
        } else {
            throw new KDBizException(ResManager.loadKDString("报表实例不存在", "ExportCommand_22", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    protected Collection<ApproveBillRptTemp> orgGetTempInfo(IFormView formView, List<String> errorInfo) {
        Collection<ApproveBillRptTemp> returns = new ArrayList<>(16);
        if (!(this.formPlugin instanceof ReportPreparationListPlugin)) {
            return returns;
        }

        ReportPreparationListPlugin plugin = (ReportPreparationListPlugin) this.formPlugin;
        List<ReportProcess> reportProcessList = plugin.getCurrentEntityAllReportProcessList();
        if (CollectionUtils.isEmpty(reportProcessList)) {
            // 失败  当前组织及下级组织没有预算表，请检查用户的预算模板权限。
            formView.showMessage(ResManager.loadKDString("失败  当前组织及下级组织没有预算表，请检查用户的预算模板权限。",
                    "CommitCommandCommon_2", "epm-eb-formplugin", new Object[0]));
            return null;
        }

        // 排除进行中和已完成状态的预算表
        reportProcessList = reportProcessList.stream()
                .filter(x -> !BgTaskStateEnum.UNDERWAY.getNumber().equals(x.getStatus())
                        && !BgTaskStateEnum.COMPLETED.getNumber().equals(x.getStatus()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(reportProcessList)) {
            // 该组织下的报表均为已提交或已审核状态，无需再次提交。
            formView.showMessage(ResManager.loadKDString("该组织下的报表均为已提交或已审核状态，无需再次提交。",
                    "CommitCommandCommon_3", "epm-eb-formplugin", new Object[0]));
            return null;
        }

        MyEntryGridControl entryGridControl = (MyEntryGridControl) formView.getControl("billlist_entity");
        // 预算表模板定义
        Set<Long> templateIds = reportProcessList.stream().map(ReportProcess::getTemplateId).collect(Collectors.toSet());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "id, name, templatetype"
                , new QFilter[]{new QFilter("id", "in", templateIds)});
        // 预算模板Map
        Map<Long, DynamicObject> templateMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : query) {
            templateMap.put(dynamicObject.getLong("id"), dynamicObject);
        }

        // 预算方案
        long schemeId = entryGridControl.getSchemeObj().getLong("id");
        for (ReportProcess reportProcess : reportProcessList) {
            Long id = reportProcess.getId();
            Long templateId = reportProcess.getTemplateId();

            DynamicObject templateObj = templateMap.get(templateId);
            // Processes whose template the query did not return are skipped silently. So the
            // result can be shorter than the filtered list, or empty, without any message.
            if (templateObj == null) {
                continue;
            }

            ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
            approveBillRptTemp.setTempName(templateObj.getString("name"));
            approveBillRptTemp.setTempId(templateId);
            approveBillRptTemp.setRptId(id);
            String templateType = templateObj.getString("templatetype");
            approveBillRptTemp.setRptType(templateType);
            approveBillRptTemp.setTaskListId(schemeId);
            approveBillRptTemp.setOrgId(reportProcess.getEntityId());
            // An empty status becomes UNSTARTED, and a null approval bill id becomes 0, the same
            // default the grid-row path uses.
            approveBillRptTemp.setStatus(StringUtils.isEmpty(reportProcess.getStatus())
                    ? BgTaskStateEnum.UNSTARTED.getNumber() : reportProcess.getStatus());
            approveBillRptTemp.setApproveBillId(reportProcess.getApproveBillId() == null ? Long.valueOf(0L) : reportProcess.getApproveBillId());
            returns.add(approveBillRptTemp);
        }

        return returns;
    }
}
