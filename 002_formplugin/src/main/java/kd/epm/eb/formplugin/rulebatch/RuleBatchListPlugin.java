/*
 * Runs the list page of rule batches for one model and handles the open, new, copy and delete
 * actions from its toolbar. A context object arrives as JSON in the custom parameters and is
 * stored in the page cache by afterCreateNewData. The list filter, refresh, add and delete steps
 * all read it back from there. Opening a record goes through RuleBatchUtils.open with a type of
 * OPEN, NEW or COPY. Deleting is a two-step flow: a confirmation dialog is opened from itemClick,
 * and its result comes back through closedCallBack, where the rows are deleted under a lock held
 * per model.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulebatch.pojo.OpenRuleBatchPojo;
import kd.epm.eb.formplugin.rulebatch.pojo.OpenRuleBatchPojoTypeEnum;
import kd.epm.eb.formplugin.rulebatch.pojo.RuleBatchListPageContextPojo;
import kd.epm.eb.formplugin.rulebatch.utils.RuleBatchUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

import org.apache.commons.lang3.StringUtils;

public class RuleBatchListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(RuleBatchListPlugin.class);

    /**
     * Toolbar item keys matched in itemClick; btn_delete also serves as the action id of the
     * delete confirmation callback.
     */
    public static final String btn_refresh = "btn_refresh";
    public static final String btn_add = "btn_add";
    public static final String btn_copy = "btn_copy";
    public static final String btn_delete = "btn_delete";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //点击事件
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
        // Shows only rule batches of the cached model, newest first by id.
        e.getQFilters().add(new QFilter("model", QCP.equals, ruleBatchListPageContextPojo.getModelIdLong()));
        e.setOrderBy("id desc");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        // The context JSON is stored under the context class's fully qualified name as the
        // parameter key.
        String jsonString = ObjUtils.getString(customParamMap.get(RuleBatchListPageContextPojo.class.getName()));
        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = JsonUtils.readValue(jsonString, RuleBatchListPageContextPojo.class);
        // Cached so that later events, which have no access to the show parameters' context, can
        // reuse it.
        CacheUtils.put(getPageCache(), ruleBatchListPageContextPojo);
        refreshBillList(this.getView(), ruleBatchListPageContextPojo);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default link handling, so the focused record is opened through
        // RuleBatchUtils in OPEN mode instead.
        args.setCancel(Boolean.TRUE);
        BillList billList = this.getView().getControl("billlistap");
        Long ruleBatchIdLong = ObjUtils.getLong(billList.getFocusRowPkId());
        OpenRuleBatchPojo openRuleBatchPojo = new OpenRuleBatchPojo();
        openRuleBatchPojo.setRuleBatchIdLong(ruleBatchIdLong);
        openRuleBatchPojo.setTypeString(OpenRuleBatchPojoTypeEnum.OPEN.name());
        RuleBatchUtils.open(this.getView(), openRuleBatchPojo);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKeyString = evt.getItemKey();
        switch (itemKeyString) {
            case btn_refresh:
                LambdaUtils.run(() -> {
                    RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
                    refreshBillList(this.getView(), ruleBatchListPageContextPojo);
                });
                break;
            case btn_add:
                LambdaUtils.run(() -> {
                    RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
                    OpenRuleBatchPojo openRuleBatchPojo = new OpenRuleBatchPojo();
                    openRuleBatchPojo.setModelIdLong(ruleBatchListPageContextPojo.getModelIdLong());
                    openRuleBatchPojo.setTypeString(OpenRuleBatchPojoTypeEnum.NEW.name());
                    RuleBatchUtils.open(this.getView(), openRuleBatchPojo);
                });
                break;
            case btn_copy:
                LambdaUtils.run(() -> {
                    BillList billList = this.getView().getControl("billlistap");
                    // Copy needs exactly one selected row: with none or with two selected, a tip
                    // is shown and nothing opens.
                    if (billList.getSelectedRows() == null || billList.getSelectedRows().size() != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一条", "RuleBatchListPlugin_3", "epm-eb-formplugin"));
                        return;
                    }
                    List<Long> ruleBatchIdLongList = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                    OpenRuleBatchPojo openRuleBatchPojo = new OpenRuleBatchPojo();
                    // Safe to take the first id because the check above allows exactly one
                    // selected row.
                    openRuleBatchPojo.setRuleBatchIdLong(ruleBatchIdLongList.get(0));
                    openRuleBatchPojo.setTypeString(OpenRuleBatchPojoTypeEnum.COPY.name());
                    RuleBatchUtils.open(this.getView(), openRuleBatchPojo);
                });
                break;
            case btn_delete:
                LambdaUtils.run(() -> {
                    BillList billList = this.getView().getControl("billlistap");
                    // Delete needs at least one selected row; any number above zero is allowed.
                    if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条", "RuleBatchListPlugin_2", "epm-eb-formplugin"));
                        return;
                    }
                    List<Long> ruleBatchIdLongList = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                    // The delete check runs before the user is asked, so a blocked delete fails
                    // without showing the dialog.
                    RuleBatchUtils.deleteRuleBatchCheck(ruleBatchIdLongList);

                    DynamicAlertPojo dynamicAlertPojo=new DynamicAlertPojo();
                    dynamicAlertPojo.setStylePojo(new StylePojo().setHeightString("350px").setWidthString("460px"));
                    dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("操作确认", "RuleBatchListPlugin_4", "epm-eb-formplugin"));
                    dynamicAlertPojo.setTitleString(ResManager.loadKDString("确定是否删除？", "RuleBatchListPlugin_5", "epm-eb-formplugin"));
                    // The callback's action id btn_delete routes the dialog result to the matching
                    // case in closedCallBack.
                    DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertPojo, new CloseCallBack(this, btn_delete));
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionIdString = closedCallBackEvent.getActionId();
        switch (actionIdString) {
            case btn_delete:
                LambdaUtils.run(() -> {
                    String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                    // A dialog closed without return data means no choice was made, so nothing is
                    // deleted.
                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }
                    ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                    if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                        return;
                    }
                    switch (returnDataToParentPojo.getTypeString()) {
                        // Only the "btnok" type confirms the delete; any other type string falls
                        // through and is ignored.
                        case "btnok":
                            LambdaUtils.run(() -> {
                                RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
                                // The lock key is the RuleManagePlugin3 class name followed by the
                                // model id. For model 100 it becomes
                                // "kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3100", so any
                                // code locking the same key for that model cannot run at the same
                                // time.
                                LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + ruleBatchListPageContextPojo.getModelIdLong(), () -> {
                                    BillList billList = this.getView().getControl("billlistap");
                                    // The selection is read again when the user confirms, not
                                    // taken from the moment the dialog was opened.
                                    List<Long> ruleBatchIdLongList = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                                    // The check is repeated inside the lock, right before the
                                    // delete, so it applies to the state at deletion time.
                                    RuleBatchUtils.deleteRuleBatchCheck(ruleBatchIdLongList);
                                    RuleBatchUtils.delete(ruleBatchListPageContextPojo.getModelIdLong(), ruleBatchIdLongList);
                                    // Refreshing also clears the selection, so deleted ids do not
                                    // stay selected in the list.
                                    refreshBillList(this.getView(), ruleBatchListPageContextPojo);
                                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功","RuleBatchListPlugin_1","epm-eb-formplugin"));
                                });
                            });
                            break;
                        default:
                            break;
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Public and static so other views can reload this list for a given context. It filters by the
     * context's model id, clears the selection, then refreshes the list.
     */
    public static void refreshBillList(IFormView formView, RuleBatchListPageContextPojo ruleBatchListPageContextPojo) {
        BillList billList = formView.getControl("billlistap");
        billList.setFilter(new QFilter("model", QCP.equals, ruleBatchListPageContextPojo.getModelIdLong()));
        // Clearing the selection before refresh means a later copy or delete starts from an empty
        // selection.
        billList.setClearSelection(true);
        billList.refresh();
    }
}
