/*
 * Drives the task execution page through the page cache. afterBindData copies the task list and
 * task from form parameters into the cache. A click on an organization node builds the report list
 * with ListPanelDraw and fills the grid. A report-name click caches the current report, org and
 * subtask. Commit-type toolbar keys then run CommitCommandBGMTask against this plugin, which reads
 * the cached report through getReportProcessPlugin.
 */
package kd.epm.eb.formplugin.task;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;

/**
 * 任务执行页：任务树（节点 "任务列表_组织_2" 为组织）选组织后列出报表，点报表名将其记为当前报表，工具栏按钮运行对应命令。
 * 表单参数：model、current_taskp（任务列表）、current_task（任务）、role
 */
public class BgTaskExecutePlugin extends AbstractFormPlugin implements IBgTaskExecutePlugin, TreeNodeClickListener {

    /**
     * Toolbar keys handed to CommitCommandBGMTask; the base handler still sees every click.
     */
    private static final Set<String> COMMIT_KEYS = Set.of("commit", "batch_commit", "orgcommit", "cancelcommit", "examinecheck_inlist");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        TreeView tasktree = getControl("tasktree");
        tasktree.addTreeNodeClickListener(this);
        EntryGrid grid = getControl("entryentity");
        grid.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Stored with String.valueOf, so a missing parameter is cached as the text "null".
        // treeNodeClick passes both values on to ListPanelDraw.
        getPageCache().put("current_taskp", String.valueOf(getView().getFormShowParameter().getCustomParam("current_taskp")));
        getPageCache().put("current_task", String.valueOf(getView().getFormShowParameter().getCustomParam("current_task")));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Node ids need three underscore-separated parts, and only those ending in 2 are
        // organizations. For example, "T1_1001_2" gives org 1001, while "T1" or "T1_1001_1" is
        // ignored.
        String[] node = String.valueOf(e.getNodeId()).split("_");
        if (node.length != 3 || !"2".equals(node[2])) {
            return;
        }
        getPageCache().put("current_org", node[1]);
        getPageCache().put("select_org", node[1]);
        // The list is drawn for the cached task list and task, the clicked org, the user's role
        // and any cached filter. After build(true), its listData and reportProcessMap are read
        // below.
        ListPanelDraw draw = new ListPanelDraw(getModelId(), getUserRole(), getPageCache().get("current_taskp"),
                node[1], getPageCache().get("current_task"), getPageCache().get("filterCache"), getView(), false);
        draw.build(true);
        Map<Long, DynamicObject> templates = new HashMap<>(16);
        // One query loads the name and type of every template in the list, keyed by id.
        for (DynamicObject row : QueryServiceHelper.query("eb_templateentity", "id,name,templatetype",
                new QFilter("id", "in", draw.listData.stream().map(ListPanelDraw.ListItemInfo::getTemplateId).toArray()).toArray())) {
            templates.put(row.getLong("id"), row);
        }
        IDataModel model = getModel();
        model.deleteEntryData("entryentity");
        for (ListPanelDraw.ListItemInfo item : draw.listData) {
            ReportProcess process = draw.reportProcessMap.get(item.getReportProcessKey());
            DynamicObject template = templates.get(item.getTemplateId());
            // Items with no matching report process or template get no row, so the grid can be
            // shorter than listData.
            if (process == null || template == null) {
                continue;
            }
            int row = model.createNewEntryRow("entryentity");
            model.setValue("ls_reportid", item.getTemplateId(), row);
            model.setValue("ls_reportname", template.getString("name"), row);
            model.setValue("ls_reporttype", template.getString("templatetype"), row);
            model.setValue("ls_orgid", item.getOrgId(), row);
            // A process with no status is shown as not started.
            model.setValue("ls_taskstate", process.getStatus() == null ? BgTaskStateEnum.UNSTARTED.getNumber() : process.getStatus(), row);
            model.setValue("ls_taskid", item.getTaskId(), row);
            model.setValue("reportprocess", process.getId(), row);
        }
    }

    /**
     * 点报表名将该行的报表记为当前报表（页面缓存 current_report_id 等），供工具栏命令使用
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int row = evt.getRowIndex();
        // These three values are what the commands read later: the row's report process id, its
        // org and its subtask id.
        getPageCache().put("current_report_id", String.valueOf(((DynamicObject) getModel().getValue("reportprocess", row)).getLong("id")));
        getPageCache().put("current_org", String.valueOf(getModel().getValue("ls_orgid", row)));
        getPageCache().put("subtaskid", String.valueOf(getModel().getValue("ls_taskid", row)));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base handler runs first; commit keys then get a fresh command for each click.
        super.itemClick(evt);
        if (COMMIT_KEYS.contains(evt.getItemKey())) {
            new CommitCommandBGMTask(evt.getItemKey()).execute(this);
        }
    }

    /**
     * 当前打开的报表
     */
    public ReportProcessPlugin getReportProcessPlugin() {
        return new ReportProcessPlugin(IDUtils.toLong(getPageCache().get("current_report_id")), getModelId());
    }

    public String getUserRole() {
        // The role comes straight from the form parameter and is passed on to ListPanelDraw.
        return (String) getView().getFormShowParameter().getCustomParam("role");
    }

    @Override
    public Long getModelId() {
        // Read from the form parameter on every call instead of being cached.
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
    }
}
