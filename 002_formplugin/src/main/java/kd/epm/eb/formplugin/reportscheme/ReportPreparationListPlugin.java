/*
 * Drives the report preparation list through the page cache. afterCreateNewData fills the header
 * from form parameters and caches the scheme's org view. An org-tree click caches current_org and
 * rebuilds the grid from getCurrentEntityAllReportProcessList. A report-name click caches the
 * current report, org and dimension members. Toolbar commands then run with this plugin, and
 * getReportProcessPlugin reads current_report_id, which only a report-name click sets in this
 * class.
 */
package kd.epm.eb.formplugin.reportscheme;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReport;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.task.ReportProcessPlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * 报表编制列表：编报方案、期间、数据类型、版本来自表单参数（model、scheme、year、datatype、version）；组织树（ORGTREE，
 * 节点 id 为组织 id，根为 -1）选组织后列出该组织及下级组织的报表，点报表名将其记为当前报表，工具栏按钮运行对应命令
 */
public class ReportPreparationListPlugin extends AbstractFormPlugin
        implements IBgTaskExecutePlugin, IReportBySchemePlugin, TreeNodeClickListener {

    /**
     * Only these toolbar keys reach CommitCommandBGMReport; any other key does nothing here.
     */
    private static final Set<String> COMMIT_KEYS = Set.of("btn_commit", "btn_batchcommit", "orgcommit", "cancelcommit", "examinecheck_inlist");

    /**
     * Order matters: hyperLinkClick pairs each entry with the cache key at the same index, so year
     * goes to CURRENT_PERIOD.
     */
    private static final String[] DIMS = {"datatype", "version", "year"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        TreeView orgTree = getControl("ORGTREE");
        orgTree.addTreeNodeClickListener(this);
        EntryGrid grid = getControl("billlist_entity");
        grid.addHyperClickListener(this);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        if ("billlist_entity".equals(e.getKey())) {
            e.setControl(new MyEntryGridControl());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Header fields get ids converted from the form's custom parameters. The scheme's org view
        // id is then cached, with "0" when no scheme loads.
        getModel().setValue("schemecondition", IDUtils.toLong(getView().getFormShowParameter().getCustomParam("scheme")));
        for (String dim : DIMS) {
            getModel().setValue(dim, IDUtils.toLong(getView().getFormShowParameter().getCustomParam(dim)));
        }
        DynamicObject scheme = (DynamicObject) getModel().getValue("schemecondition");
        getPageCache().put("CURRENT_ORG_VIEW", scheme == null ? "0" : String.valueOf(scheme.getLong("orgview.id")));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String orgId = String.valueOf(e.getNodeId());
        // The root node, id -1, is not an organization and leaves the grid unchanged.
        if ("-1".equals(orgId)) {
            return;
        }
        // current_org must be set before getCurrentEntityAllReportProcessList runs, because that
        // method reads it back from the cache.
        getPageCache().put("current_org", orgId);
        getPageCache().put("select_org", orgId);
        List<ReportProcess> processes = getCurrentEntityAllReportProcessList();
        Map<Long, String> names = new HashMap<>(16);
        // One query fetches the names of every template the processes use. A process whose
        // template is not found gets a null report name.
        for (DynamicObject row : QueryServiceHelper.query("eb_templateentity", "id,name",
                new QFilter("id", "in", processes.stream().map(ReportProcess::getTemplateId).toArray()).toArray())) {
            names.put(row.getLong("id"), row.getString("name"));
        }
        IDataModel model = getModel();
        // Existing rows are deleted first, so each tree click replaces the list instead of adding
        // to it.
        model.deleteEntryData("billlist_entity");
        for (ReportProcess process : processes) {
            int row = model.createNewEntryRow("billlist_entity");
            model.setValue("process", process.getId(), row);
            model.setValue("reportname", names.get(process.getTemplateId()), row);
            for (String dim : DIMS) {
                // Every row takes the header's year, data type and version ids, since all listed
                // processes were queried with them.
                model.setValue(dim, ((DynamicObject) model.getDataEntity().get(dim)).getLong("id"), row);
            }
        }
    }

    /**
     * 点报表名将该行的报表记为当前报表（页面缓存 current_report_id 等），供工具栏命令使用
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int row = evt.getRowIndex();
        // The row's process gives the report id, and its own entity replaces the org chosen in the
        // tree.
        DynamicObject process = (DynamicObject) getModel().getValue("process", row);
        getPageCache().put("current_report_id", String.valueOf(process.getLong("id")));
        getPageCache().put("current_org", String.valueOf(process.getLong("entity.id")));
        // Parallel to DIMS: for each member, the id is cached under the key and the number under
        // the key plus _NUMBER.
        String[] keys = {"CURRENT_DATATYPE", "CURRENT_VERSION", "CURRENT_PERIOD"};
        for (int i = 0; i < DIMS.length; i++) {
            DynamicObject member = (DynamicObject) getModel().getValue(DIMS[i], row);
            getPageCache().put(keys[i], String.valueOf(member.getLong("id")));
            getPageCache().put(keys[i] + "_NUMBER", member.getString("number"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (COMMIT_KEYS.contains(evt.getItemKey())) {
            // A new command is built for each click and runs against this plugin, which supplies
            // the model id and current report through the plugin interfaces.
            new CommitCommandBGMReport(evt.getItemKey()).execute(this);
        }
    }

    /**
     * 组织树上选中的组织及其下级组织在当前期间、数据类型、版本下、编报方案所含模板的报表
     */
    public List<ReportProcess> getCurrentEntityAllReportProcessList() {
        DynamicObject data = getModel().getDataEntity();
        // Arguments in order: model, year, data type, version, the cached org with its children
        // from BgTaskExecuteHelper, and the template ids listed in the scheme's templateentry.
        return ReportProcessServiceImpl.getInstance().getReportProcessList(getModelId(),
                data.getDynamicObject("year").getLong("id"), data.getDynamicObject("datatype").getLong("id"),
                data.getDynamicObject("version").getLong("id"),
                BgTaskExecuteHelper.getOrgAndChildren(IDUtils.toLong(getPageCache().get("current_org"))),
                data.getDynamicObject("schemecondition").getDynamicObjectCollection("templateentry").stream()
                        .map(entry -> entry.getLong("template.id")).collect(Collectors.toList()));
    }

    @Override
    public ReportProcessPlugin getReportProcessPlugin() {
        // Built from whatever current_report_id holds, so it reflects the last report-name click.
        return new ReportProcessPlugin(IDUtils.toLong(getPageCache().get("current_report_id")), getModelId());
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
    }
}
