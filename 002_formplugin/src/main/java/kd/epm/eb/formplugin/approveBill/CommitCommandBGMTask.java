/*
 * Runs the commit-related list and report actions of budget task execution. The key passed to the
 * constructor decides how report rows are gathered: the one open report, the selected list rows,
 * or all reports under a chosen organization node. The gathered rows get their status and approval
 * bill refreshed from process data. They are then wrapped with the task list's year, version and
 * data type into one submission object, which goes to cancellation, an examine-only check, or
 * validation followed by a confirmation form. Page cache keys such as current_task, current_taskp
 * and current_org are shared throughout, and beforeExecute must run before doExecute so the
 * examine-only flag is set.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.spread.template.ITemplateModel;

import org.apache.commons.collections4.CollectionUtils;

// 任务执行报表提交||批量提交||取消提交||按组织提交
public class CommitCommandBGMTask extends BgTaskExecuteCommand {

    /**
     * The key picks both the gathering path in getRptTemps and the branch in doExecute. It is
     * compared exactly for orgcommit and examinecheck_inlist, but case-insensitively for
     * cancelcommit and the batch commit name.
     */
    public CommitCommandBGMTask(String key){
        this.key=key;
    }

    private String key;


    /**
     * 报表处理过程的类型【task,imp】
     *
     * @return
     */
    protected int getProcessType() {
        // The process type index is copied into the submission info as its report process type;
        // being protected, a subclass can return a different type.
        return ProcessTypeEnum.TASK.getIndex();
    }

    /**
     * 批量提交按钮名字
     *
     * @return
     */
    protected String getCommitBTNName() {
        // getRptTemps compares this name with the key case-insensitively to choose the batch path
        // over selected list rows.
        return "batch_commit";
    }

    /**
     * 批量提交获取报表列表的实体
     *
     * @return
     */
    protected String getFormEntity() {
        // Both the grid control lookup and the row entity lookup use this key, so the selected
        // rows and the row data come from the same list.
        return "entryentity";
    }

    protected ITemplateModel getTemplateModel() {
        // Only the single-report path calls this, and the cast requires the inherited plugin to be
        // a BgTaskExecutePlugin whenever an ordinary commit runs.
        return ((BgTaskExecutePlugin) formPlugin).getReportProcessPlugin().getTemplateModel();
    }


    /**
     * 是否被禁用
     *
     * @return
     */
    protected boolean isClosed() {
        // 查询任务是否被禁用
        if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(pageCache.get("current_task")))) {
            // The task id is read from the current_task cache entry. Returning true makes
            // doExecute stop before any validation runs.
            formView.showErrorNotification(
                    ResManager.loadKDString("该任务已禁用，无法进行此操作。",
                            "CommitCommand_3",
                            "epm-eb-formplugin"));

            return true;
        }
        return false;
    }

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        // Gathering can already stop the action: it returns null after showing a reason, such as
        // no selection, more than fifty rows, or organization errors.
        Collection<ApproveBillRptTemp> rptTemps = getRptTemps(key, formView, formPlugin, pageCache);

        if (rptTemps == null || rptTemps.size() == 0) {
            return;
        }

        ApproveBillSubMitInfo bgmBill = getApproveBillParams(key, rptTemps);

        // Cancellation skips the closed-task check; every other key must pass it first.
        if(!key.equalsIgnoreCase("cancelcommit")){
            if(isClosed()){
                return;
            }
            // Collects the problems found by the commit validation so they can be displayed
            // together.
            OperationResult result = new OperationResult();

            // The flag is set in beforeExecute only for examinecheck_inlist, so a batch examine
            // check runs alone, without commit validation or a confirmation form.
            if(isOnlyExamineCheck()){
                checkExamineIsOk(ExamineExecTypeEnum.CheckInList, formPlugin, bgmBill);
            } else if (new CommitCheck().checkCommitRptTempNotValiad(bgmBill, result)) {
                CommitCommandUtil.showErrInfo(result, formView);
            } else {
                // The dimension range confirmation form opens only when the examine check passes,
                // with a close callback to the plugin.
                if(checkExamineIsOk(ExamineExecTypeEnum.Commit, formPlugin, bgmBill)){
                    //提交：校验通过后弹出提交表单
                    CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, this.formView, "bgm_dimrangeselect", formPlugin);
                }
            }
        } else {
            // Cancellation receives the same submission info, built from the same gathered rows as
            // a commit.
            new CommitCancel(formPlugin).cancelCommit(bgmBill);
        }
    }

    protected boolean checkExamineIsOk(ExamineExecTypeEnum execTypeEnum, IBgTaskExecutePlugin formPlugin, ApproveBillSubMitInfo bgmBill) {
        // The boolean gates the confirmation form in Commit mode and is ignored in CheckInList
        // mode.
        return new CommitExaminCheck().batchCheckExamine(execTypeEnum, bgmBill, this.formView, formPlugin);
    }

    /**
     * 生成提交接口参数
     *
     * @param key
     * @param rptTemps
     * @return
     */
    protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps) {
        // Builds the submission object that every branch of doExecute consumes, combining the
        // button key, the gathered rows and the dimension context.
        ApproveBillSubMitInfo bgmBill = new ApproveBillSubMitInfo();
        bgmBill.setBtnKey(key);
        bgmBill.setRptProcessType(getProcessType());
        bgmBill.setRptTemps(rptTemps);

        ApproveBillSubMitDim submitDims = new ApproveBillSubMitDim();
        bgmBill.setSubmitDims(submitDims);
        // The template ids of all gathered rows are joined into one value by ApproveBillCommon.
        String tempIds = ApproveBillCommon.getTempIds(rptTemps);
        submitDims.setTempIds(tempIds);
        submitDims.setModelId(formPlugin.getModelId());
        submitDims.setOrgId(IDUtils.toLong(pageCache.get("current_org")));
        // Fills the data type, version, year and business model from the current task list row
        // before the org view id is added.
        getPeiodVersionDataTypeInfo(bgmBill);
        submitDims.setViewId(getOrgViewId());
        // Organization commit looks up the org number in the entity member tree, uses commit type
        // 2 and carries the select_org cache value; every other key uses commit type 1.
        if ("orgcommit".equals(key)) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(), "number", new QFilter("id", "=", submitDims.getOrgId()).toArray());
            submitDims.setOrgNumber(dynamicObject.getString("number"));
            submitDims.setCommitType("2");
            String selectOrg = formView.getPageCache().get("select_org");
            submitDims.setSelectOrg(selectOrg);
        } else {
            submitDims.setCommitType("1");
        }

        return bgmBill;
    }


    private Long getOrgViewId() {
        // Reads the task list's org view and passes it through CommitCommandUtil.changeViewId. It
        // falls back to 0L when no task list id is cached or no row matches.
        String tasklist = pageCache.get("current_taskp");
        if (StringUtils.isNotEmpty(tasklist)) {
            QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(tasklist));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_tasklist", "orgview", qFilter.toArray());
            if (dynamicObject != null) {
                return CommitCommandUtil.changeViewId(dynamicObject.getLong("orgview"));
            }
        }
        return 0L;
    }

    private void getPeiodVersionDataTypeInfo(ApproveBillSubMitInfo bgmBill) {
        // The query aliases, such as yearid and versionnumber, must match the keys read below, and
        // the method expects the cached task list id to find a row.
        String taskListId = pageCache.get("current_taskp");

        DynamicObject taskList = QueryServiceHelper.queryOne("eb_tasklist",
                "year.id yearid,datatype.id datatypeid,version.id versionid , year.number yearnumber, datatype.number datatypenumber, version.number versionnumber,bizmodel.id bizmodelid ",
                new QFilter[]{new QFilter("id", "=", IDUtils.toLong(taskListId))});

        bgmBill.getSubmitDims().setDataTypeId(taskList.getLong("datatypeid"));
        bgmBill.getSubmitDims().setVersionId(taskList.getLong("versionid"));
        bgmBill.getSubmitDims().setYearPeriodId(taskList.getLong("yearid"));
        bgmBill.getSubmitDims().setBizModelId(taskList.getLong("bizmodelid"));
        bgmBill.getSubmitDims().setDataTypeNumber(taskList.getString("datatypenumber"));
        bgmBill.getSubmitDims().setVersionNumber(taskList.getString("versionnumber"));
        bgmBill.getSubmitDims().setYearPeriodNumber(taskList.getString("yearnumber"));

    }


    /**
     * Chooses the source of report rows by key, then refreshes their status and approval bill id
     * from stored process data.
     */
    private Collection<ApproveBillRptTemp> getRptTemps(String key, IFormView formView, IFormPlugin formPlugin, IPageCache pageCache){
        Collection<ApproveBillRptTemp> rptTemps = new ArrayList<>(16);

        // The batch examine check is capped at fifty rows. For example, sixty selected rows show a
        // tip naming sixty and return null, so doExecute stops.
        if ("examinecheck_inlist".equals(key)) {//批量勾稽检查
            rptTemps = getBGMSelectedTempRPTFromViewBatch(formView);
            if (rptTemps != null && rptTemps.size() > 50) {
                formView.showTipNotification(ResManager.loadResFormat(
                        "性能考虑，批量勾稽检查每批次不能超过50条表记录，当前%1条，请缩小选择范围。",
                        "CommitCommand_13",
                        "epm-eb-formplugin", rptTemps.size()));
                return null;
            }
        } else if (getCommitBTNName().equalsIgnoreCase(key)) { // 批量提交
            rptTemps = getBGMSelectedTempRPTFromViewBatch(formView);
        } else if ("orgcommit".equals(key)) {//按组织提交
            rptTemps = getBGMOrgTempRPTFromViewBatch(formView);
        } else { // 普通提交
            // Any key not matched above, including cancelcommit, works on the single report open
            // in the view.
            rptTemps = getBGMSelectedTempRPTFromViewSingle(formPlugin, pageCache);
        }
        // Runs after every path and returns at once on null or empty input, so a null from a
        // gathering method passes through unchanged.
        updateRptInfos(rptTemps);
        return rptTemps;
    }

    /**
     * Organization commit works differently for the two plugin types. Any other plugin type yields
     * null and nothing is committed.
     */
    private Collection<ApproveBillRptTemp> getBGMOrgTempRPTFromViewBatch(IFormView formView) {
        if(formPlugin instanceof ReportPreparationListPlugin) {
            // 按组织提交
            // 组织结构树
            TreeView orgtree = formView.getControl("ORGTREE");
            List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();
            // The organization tree must have exactly one selected node; zero or several nodes
            // fall through to the message below.
            if (selectedNodes != null && selectedNodes.size() == 1) {
                Map<String, Object> orgMap = selectedNodes.get(0);
                // A node id of -1 is treated as a non-specific node and is rejected.
                if ("-1".equals(orgMap.get("id"))) {
                    formView.showMessage(ResManager.loadKDString("请选择具体组织", "CommitCommand_11", "epm-eb-formplugin"));
                    return null;
                }
                List<String> errorInfo = new ArrayList<>(16);
                Collection<ApproveBillRptTemp> approveBillRptTemps = orgGetTempInfo(formView, errorInfo);
                // Any collected error message cancels the whole commit. The messages are shown as
                // warnings in an operation result dialog titled with the organization's text.
                if (CollectionUtils.isNotEmpty(errorInfo)) {
                    String title = ResManager.loadResFormat("组织“%1”按组织提交不成功。", "CommitCommand_12", "epm-eb-formplugin", orgMap.get("text"));
                    OperationResult result = new OperationResult();
                    for (String msg : errorInfo) {
                        addErrInoResult(result, msg);
                    }
                    showOperationResult(title, result, formPlugin);
                    return null;
                }
                return approveBillRptTemps;
            }
            formView.showMessage(ResManager.loadKDString("请选择一个组织", "CommitCommand_10", "epm-eb-formplugin"));
            return null;
        } else if(formPlugin instanceof BgTaskExecutePlugin) {

            // The task tree's last id character marks the node kind. For example, a node id ending
            // in 2 is accepted, while one ending in 1 gets the choose-one-organization message.
            TreeView tasktree = formView.getControl("tasktree");
            List<Map<String, Object>> selectedNodes = tasktree.getTreeState().getSelectedNodes();
            if(selectedNodes.size() != 1) {
                formView.showMessage(ResManager.loadKDString("请选择一个组织", "CommitCommand_10", "epm-eb-formplugin"));
                return null;
            }
            Map<String, Object> map = selectedNodes.get(0);
            String nodeId = (String) map.get("id");
            String type = nodeId.substring(nodeId.length()-1);
            if(!"2".equals(type)) {
                formView.showMessage(ResManager.loadKDString("请选择一个组织", "CommitCommand_10", "epm-eb-formplugin"));
                return null;
            }
            List<String> errorInfo = new ArrayList<>(10);
            Collection<ApproveBillRptTemp> approveBillRptTemps = orgGetTempInfo(formView, errorInfo);
            if(CollectionUtils.isNotEmpty(errorInfo)) {
                String title =  ResManager.loadResFormat("组织“%1”按组织提交不成功。", "CommitCommand_12", "epm-eb-formplugin");
                OperationResult result = new OperationResult();
                for (String msg : errorInfo) {
                    addErrInoResult(result, msg);
                }
                showOperationResult(title, result, formPlugin);
                return null;

            }
            return approveBillRptTemps;
        }
        return null;
    }

    /**
     * Rebuilds the list panel for the selected task tree node and turns every still-committable
     * report under it into a row. Plugins other than BgTaskExecutePlugin get an empty list.
     */
    protected Collection<ApproveBillRptTemp> orgGetTempInfo(IFormView formView, List<String> errorInfo) {
        Collection<ApproveBillRptTemp> returns = new ArrayList<>(16);
        if(formPlugin instanceof BgTaskExecutePlugin) {
            TreeView tasktree = ((BgTaskExecutePlugin) formPlugin).getControl("tasktree");
            List<Map<String, Object>> selectedNodes = tasktree.getTreeState().getSelectedNodes();
            if(CollectionUtils.isNotEmpty(selectedNodes)) {
                Map<String, Object> map = selectedNodes.get(0);
                String nodeId = (String) map.get("id");
                // A node id with exactly three underscore-separated parts supplies the task list
                // id as its first part; for example, 100_200_2 gives 100.
                String[] split = nodeId.split("_");
                String taskList = "";
                if(split.length ==3) {
                    taskList = split[0];
                }
                // The panel is built from the same cache values the view uses (task list, org,
                // task, filter), so it lists the reports of the current organization and its
                // subordinates. build fills listData and reportProcessMap.
                ListPanelDraw listPanelDraw = new ListPanelDraw(formPlugin.getModelId(), ((BgTaskExecutePlugin) formPlugin).getUserRole(), formView.getPageCache().get("current_taskp"), formView.getPageCache().get("current_org"), formView.getPageCache().get("current_task"), formView.getPageCache().get("filterCache"), formView, false);
                listPanelDraw.build(false);

                List<ListPanelDraw.ListItemInfo> listItemInfos = listPanelDraw.listData;
                if(CollectionUtils.isEmpty(listItemInfos)) {
                    formView.showMessage(ResManager.loadKDString("失败  当前组织及下级组织没有预算表，请检查用户的预算模板权限。", "CommitCommandBGMReport_1", "epm-eb-formplugin"));
                    return null;
                }
                // Drops items that have no process in the map and items whose process is UNDERWAY
                // or COMPLETED. Only the rest are committed.
                Iterator<ListPanelDraw.ListItemInfo> iterator = listItemInfos.iterator();
                while (iterator.hasNext()) {
                    ListPanelDraw.ListItemInfo next = iterator.next();
                    String reportProcessKey = next.getReportProcessKey();
                    ReportProcess reportProcess = listPanelDraw.reportProcessMap.get(reportProcessKey);
                    if(reportProcess == null) {
                        iterator.remove();
                        continue;
                    }
                    String status = reportProcess.getStatus();
                    if(BgTaskStateEnum.UNDERWAY.getNumber().equals(status) || BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                        iterator.remove();
                    }
                }
                if(CollectionUtils.isEmpty(listItemInfos)) {
                    formView.showMessage(ResManager.loadKDString("该组织下的报表均为已提交或已审核状态，无需再次提交。", "CommitCommandBGMReport_1", "epm-eb-formplugin"));
                    return null;
                }
                // 同一ReportProcess被多个任务共用时克隆一份，按任务分别存储
                Map<ListPanelDraw.ListItemInfo, ReportProcess> taskToReportProcessMap = new HashMap<>(16);
                List<ReportProcess> processList = new ArrayList<>(16);
                for (ListPanelDraw.ListItemInfo listItemInfo : listItemInfos) {
                    ReportProcess reportProcess = listPanelDraw.reportProcessMap.get(listItemInfo.getReportProcessKey());

                    if(taskToReportProcessMap.containsValue(reportProcess)) {
                        try {
                            reportProcess = reportProcess.clone();
                        } catch (CloneNotSupportedException ex) {
                            // A clone failure is rethrown unchecked and aborts the whole
                            // organization commit.
                            throw new RuntimeException(ex);
                        }
                    }
                    taskToReportProcessMap.put(listItemInfo, reportProcess);
                    processList.add(reportProcess);
                }

                // Loads all process records in one batch. Clones keep their id, so distinct
                // removes the duplicates, and the map is keyed by the long id.
                Object[] load = BusinessDataServiceHelper.load(processList.stream().map(ReportProcess::getId).distinct().toArray(), (IDataEntityType) BusinessDataServiceHelper.newDynamicObject("eb_reportprocess").getDataEntityType());
                Map<Object, DynamicObject> reportProcessDynamicMap = new HashMap<>(16);
                for(Object o : load) {
                    DynamicObject dynamicObject = (DynamicObject) o;
                    reportProcessDynamicMap.put(dynamicObject.getLong("id"), dynamicObject);
                }

                // One row is built per entry in processList, so clones give separate rows with the
                // same report id but different subtask ids.
                for (ReportProcess reportProcess : processList) {
                    Long id = reportProcess.getId();
                    DynamicObject processObj = reportProcessDynamicMap.get(id);
                    ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                    approveBillRptTemp.setTempName(processObj.getString("template.name"));
                    approveBillRptTemp.setTempId(processObj.getLong("template.id"));
                    approveBillRptTemp.setRptId(id);

                    // The template type is loaded separately for each row from the template
                    // entity.
                    DynamicObject dataTypeObject = BusinessDataServiceHelper.loadSingle(approveBillRptTemp.getTempId(), "eb_templateentity");
                    String templateType = dataTypeObject.getString("templatetype");
                    approveBillRptTemp.setRptType(templateType);
                    approveBillRptTemp.setTaskListId(Long.parseLong(taskList));
                    approveBillRptTemp.setOrgId(reportProcess.getEntityId());
                    // An empty process status defaults to UNSTARTED and a missing approval bill to
                    // 0L, matching the defaults used by the other gathering paths.
                    approveBillRptTemp.setStatus(StringUtils.isEmpty(reportProcess.getStatus()) ? BgTaskStateEnum.UNSTARTED.getNumber() : reportProcess.getStatus());
                    approveBillRptTemp.setApproveBillId(reportProcess.getApproveBillId() == null ? 0L : reportProcess.getApproveBillId());

                    for (Map.Entry<ListPanelDraw.ListItemInfo, ReportProcess> entry : taskToReportProcessMap.entrySet()) {
                        // Reference equality, not equals, ties this exact process object, possibly
                        // a clone, back to its own list item.
                        if(reportProcess == entry.getValue()) {
                            approveBillRptTemp.setSubTaskId(entry.getKey().getTaskId());
                        }
                    }
                    returns.add(approveBillRptTemp);
                }

            }
        }
        return returns;
    }
    /**
     * 添加错误信息
     *
     * @param out_refResult
     * @param errorMsg
     */
    private void addErrInoResult(OperationResult out_refResult, String errorMsg) {
        // Each message becomes a Warning entry with a fixed not-edited title. The bill count is
        // reset to the number of error entries, so after the third message it is 3.
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setTitle(ResManager.loadKDString("报表未编辑",
                "CommitCommand_4",
                "epm-eb-formplugin"));
        operateErrorInfo.setLevel(ErrorLevel.Warning);
        operateErrorInfo.setMessage(errorMsg);
        out_refResult.addErrorInfo(operateErrorInfo);
        out_refResult.setBillCount(out_refResult.getAllErrorInfo().size());
    }


    private void showOperationResult(String title, OperationResult result, IFormPlugin plugin) {
        // Opens the standard operation result form as a modal dialog for the collected errors,
        // passing their messages and the serialized result.
        List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
        //弹窗显示失败原因
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", "");
        parameters.setCustomParam("title", title);

        List<String> list = new ArrayList<>();
        int len = errorInfos.size();
        // At most the first five messages are passed. For example, seven errors give five listed
        // messages and hasMore set to true.
        for (int i = 0; i < 5 && i < len; i++) {
            list.add(errorInfos.get(i).getMessage());
        }

        HashMap<Object, Object> pkNumbers = new HashMap<>();
        // With no success ids, pkNumbers stays empty, which is the case for every result built in
        // this class because it only adds error entries.
        if (result.getSuccessPkIds() == null || result.getSuccessPkIds().isEmpty()) {
        } else if (!result.getBillNos().isEmpty()) {
            pkNumbers.putAll(result.getBillNos());
        } else {
            pkNumbers = getNumberById(result.getSuccessPkIds());
        }

        // The full result, including complex properties, is serialized into the operationresult
        // cache entry so the dialog can read more than the five messages.
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        //序列化时包含单据体数据
        String serialResult = DataEntitySerializer.serializerToString(result, option);

        pageCache.put("operationresult", serialResult);
        parameters.setCustomParam("pkNumbers", pkNumbers);
        parameters.setCustomParam("hasMore", errorInfos.size() > 5);
        parameters.setCustomParam("errorMsg", list);
        this.formView.showForm(parameters);
    }



    /**
     * Used when bill numbers are absent: each id maps to itself, so duplicate ids collapse into
     * one entry.
     */
    protected HashMap<Object, Object> getNumberById(List<Object> pkIds) {
        HashMap<Object, Object> map = new HashMap<>();

        Iterator iterator = pkIds.iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            map.put(key, key);
        }

        return map;
    }


    /**
     * 更新提交信息
     *
     * @param rptTemps
     */
    private void updateRptInfos(Collection<ApproveBillRptTemp> rptTemps) {
        if (rptTemps == null || rptTemps.size() == 0) {
            return;
        }

        Set<Long> rptIds = new HashSet<>(rptTemps.size());
        rptTemps.forEach(e -> rptIds.add(e.getRptId()));


        Map<Long, String> processOtherInfos = new ApproveBillQuery().getProcessOtherInfos(rptIds);
        // When no stored values come back, the status and bill ids read from the view stay
        // unchanged.
        if (processOtherInfos == null || processOtherInfos.size() == 0) {
            return;
        }

        String bill = "";
        String processOtherInfo = "";

        for (ApproveBillRptTemp rptTemp : rptTemps) {
            processOtherInfo = processOtherInfos.get(rptTemp.getRptId());

            bill = StringUtils.isEmpty(processOtherInfo) ? "0" : (StringUtils.isEmpty(processOtherInfo.split("!", -1)[1])?"0":processOtherInfo.split("!", -1)[1]);

            rptTemp.setStatus(StringUtils.isEmpty(processOtherInfo) ? BgTaskStateEnum.UNSTARTED.getNumber() : processOtherInfo.split("!")[0]);
            rptTemp.setApproveBillId(IDUtils.toLong(bill));
        }
    }


    /**
     * Builds one row per selected grid row, in selection order; no selection shows a message and
     * returns null.
     */
    private Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView) {
        EntryGrid reportLs = formView.getControl(getFormEntity());
        // 选中行
        int[] selectRows = reportLs.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            formView.showMessage(ResManager.loadKDString("请选择报表", "CommitCommandCommon_1", "epm-eb-formplugin"));
            return null;
        }

        Collection<ApproveBillRptTemp> returns = new ArrayList<>(selectRows.length);

        for (int i = 0; i < selectRows.length; i++) {
            ApproveBillRptTemp rptTemp = batchGetTempInfo(selectRows[i], formView);
            returns.add(rptTemp);
        }
        return returns;
    }


    /**
     * Protected hook for the single-report path: the report id comes from current_report_id and
     * the org from current_org, and a subclass can take them from elsewhere.
     */
    protected void setOtherParamFromViewSingle(ApproveBillRptTemp rptTemp) {
        rptTemp.setRptId(IDUtils.toLong(formView.getPageCache().get("current_report_id")));
        rptTemp.setOrgId(IDUtils.toLong(formView.getPageCache().get("current_org")));
    }


    /**
     * Template id, name and type come from the open template model. Status and approval bill are
     * left unset here and filled later by updateRptInfos.
     */
    private Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewSingle(IFormPlugin formPlugin, IPageCache pageCache) {
        Collection<ApproveBillRptTemp> returns = new ArrayList<>();
        ApproveBillRptTemp rptTemp = new ApproveBillRptTemp();

        ITemplateModel templateModel = getTemplateModel();
        rptTemp.setTempId(templateModel.getTemplateBaseInfo().getId());
        rptTemp.setTempName(templateModel.getTemplateBaseInfo().getName());
        rptTemp.setRptType(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));
        Long taskId = IDUtils.toLong(formView.getPageCache().get("current_taskp"));
        // When the page cache has no task list id, the value passed in the form's show parameters
        // is used instead.
        if (IDUtils.isNull(taskId)) {
            taskId = IDUtils.toLong(formView.getFormShowParameter().getCustomParam("current_taskp"));
        }

        rptTemp.setTaskListId(taskId);
        Long subTaskId = IDUtils.toLong(formView.getPageCache().get("subtaskid"));
        // The subtask id is set only when one is cached, so a report opened outside a subtask
        // keeps its default.
        if(IDUtils.isNotNull(subTaskId)) {
            rptTemp.setSubTaskId(subTaskId);
        }
        setOtherParamFromViewSingle(rptTemp);

        returns.add(rptTemp);
        return returns;
    }

    protected ApproveBillRptTemp batchGetTempInfo(Integer row, IFormView formView) {
        // Reads one list row. Its task list id comes from the page cache, so every row in a batch
        // shares the same task list.
        ApproveBillRptTemp returns = new ApproveBillRptTemp();

        DynamicObject entryRowEntity = formView.getModel().getEntryRowEntity(getFormEntity(), row);

        returns.setTempId(IDUtils.toLong(formView.getModel().getValue("ls_reportid", row.intValue()).toString()));
        returns.setTempName(formView.getModel().getValue("ls_reportname", row.intValue()).toString());
        DynamicObject process = entryRowEntity.getDynamicObject("reportprocess");
        // A row without a report process throws, which aborts the whole batch rather than skipping
        // the row.
        if (process == null) {
            throw new KDBizException(ResManager.loadKDString("报表实例不存在", "ExportCommand_22", "epm-eb-formplugin"));
        }
        returns.setRptId(process.getLong("id"));
        returns.setRptType(formView.getModel().getValue("ls_reporttype", row.intValue()).toString());
        returns.setTaskListId(IDUtils.toLong(formView.getPageCache().get("current_taskp")));
        returns.setOrgId(IDUtils.toLong(formView.getModel().getValue("ls_orgid", row.intValue()).toString()));
        // A blank task state is treated as UNSTARTED, the same default used by the other gathering
        // paths.
        returns.setStatus(StringUtils.isEmpty(formView.getModel().getValue("ls_taskstate", row.intValue()).toString()) ? BgTaskStateEnum.UNSTARTED.getNumber() : formView.getModel().getValue("ls_taskstate", row.intValue()).toString());
        returns.setApproveBillId(process.getDynamicObject("approvebill") == null ? 0L : process.getDynamicObject("approvebill").getLong("id"));
        returns.setSubTaskId(IDUtils.toLong(formView.getModel().getValue("ls_taskid", row.intValue()).toString()));

        return returns;
    }

    @Override
    public void beforeExecute(IBgTaskExecutePlugin formPlugin) {
        super.beforeExecute(formPlugin);
        // The flag lives only for one execution of the batch examine check: doExecute reads it
        // through isOnlyExamineCheck and afterExecute removes it.
        if("examinecheck_inlist".equals(key)) {
            pageCache.put("isOnlyExamineCheck", "1");
        }
    }

    @Override
    public void afterExecute(IBgTaskExecutePlugin formPlugin) {
        super.afterExecute(formPlugin);
        // Removing the flag keeps a later commit in the same page from being treated as an
        // examine-only check.
        if("examinecheck_inlist".equals(key)) {
            pageCache.remove("isOnlyExamineCheck");
        }
    }


    private boolean isOnlyExamineCheck() {
        // Only the exact value 1 counts; a missing entry means a normal commit flow.
        return "1".equals(pageCache.get("isOnlyExamineCheck"));
    }
}
