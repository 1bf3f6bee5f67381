/*
 * Builds the report list for a task execution page. For each task row of the task list (or only
 * the given task), it adds one item per org in the current org's subtree. It then loads the report
 * processes for the task list's year, data type and version across those orgs and templates. The
 * processes are stored under keys of the form templateId_orgId, so each item finds its report
 * through getReportProcessKey.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 任务执行页的报表列表：任务列表中（当前任务的）每个模板在当前组织及下级组织上的一项，及各项的报表实例
 */
public class ListPanelDraw {

    /**
     * Public and refilled by build; callers read both collections after calling build.
     */
    public List<ListItemInfo> listData = new ArrayList<>(16);

    /** 模板 id + "_" + 组织 id -> 报表实例 */
    public Map<String, ReportProcess> reportProcessMap = new HashMap<>(16);

    private final Long modelId;
    private final String taskListId;
    private final String orgId;
    private final String taskId;

    /**
     * 用户角色、过滤条件、页面和移动端标记不影响这里的列表
     */
    public ListPanelDraw(Long modelId, String userRole, String taskListId, String orgId, String taskId,
                         String filterCache, IFormView view, boolean isMobile) {
        this.modelId = modelId;
        this.taskListId = taskListId;
        this.orgId = orgId;
        this.taskId = taskId;
    }

    public void build(boolean refresh) {
        // Cleared first, so calling build again replaces the previous results instead of adding to
        // them.
        listData.clear();
        reportProcessMap.clear();
        // May be null; items are still listed below, but no report processes are loaded.
        DynamicObject taskList = QueryServiceHelper.queryOne("eb_tasklist", "year,datatype,version",
                new QFilter("id", "=", IDUtils.toLong(taskListId)).toArray());
        QFilter filter = new QFilter("tasklist", "=", IDUtils.toLong(taskListId));
        // An empty taskId lists every task in the task list.
        if (StringUtils.isNotEmpty(taskId)) {
            filter.and("id", "=", IDUtils.toLong(taskId));
        }
        Set<Long> orgIds = BgTaskExecuteHelper.getOrgAndChildren(IDUtils.toLong(orgId));
        Set<Long> templateIds = new HashSet<>(16);
        // Selecting an entry field returns one row per template entry, so a task with two
        // templates and three orgs adds six items.
        for (DynamicObject row : QueryServiceHelper.query("eb_task", "id,entryentity.template template", filter.toArray())) {
            templateIds.add(row.getLong("template"));
            for (Long org : orgIds) {
                listData.add(new ListItemInfo(row.getLong("id"), row.getLong("template"), org));
            }
        }
        // Returning early leaves listData filled but reportProcessMap empty, so every item then
        // has no report.
        if (taskList == null || templateIds.isEmpty()) {
            return;
        }
        for (ReportProcess process : ReportProcessServiceImpl.getInstance().getReportProcessList(modelId,
                taskList.getLong("year"), taskList.getLong("datatype"), taskList.getLong("version"), orgIds, templateIds)) {
            // The key format must match getReportProcessKey; a later process with the same
            // template and org overwrites an earlier one.
            reportProcessMap.put(process.getTemplateId() + "_" + process.getEntityId(), process);
        }
    }

    public static class ListItemInfo {

        private final Long taskId;
        private final Long templateId;
        private final Long orgId;

        public ListItemInfo(Long taskId, Long templateId, Long orgId) {
            this.taskId = taskId;
            this.templateId = templateId;
            this.orgId = orgId;
        }

        public Long getTaskId() {
            return taskId;
        }

        public Long getTemplateId() {
            return templateId;
        }

        public Long getOrgId() {
            return orgId;
        }

        /**
         * Same format as the keys written in build.
         */
        public String getReportProcessKey() {
            return templateId + "_" + orgId;
        }
    }
}
