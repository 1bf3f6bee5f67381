/*
 * Handles the budget model list's toolbar buttons: "btn_cleardata" opens a data query page for one
 * selected model, "upgrade" runs the model upgrade flow, and "testrollback" calls a rollback. The
 * upgrade flow first requires the current user to manage every selected model, then takes the
 * first matching branch: progress dialog, already-upgraded tip, confirmation, rollback then
 * confirmation, background pre-upgrade, or a nothing-to-upgrade message. Dialogs are chained
 * through close callbacks keyed by action ids. "upgradeConfirm" leads to the check form with the
 * returned model ids, and a "success" result from "showUpgradeCheck" refreshes the list.
 */
package kd.epm.eb.formplugin.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.epm.eb.business.ebupgrades.utils.UpgradeProgressUtil;
import kd.epm.eb.business.ebupgrades.utils.UpgradesHelper;
import kd.epm.eb.business.ebupgrades.utils.UpgradesRecordHelper;
import kd.epm.eb.business.ebupgrades.utils.UpgradesServiceImpl;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections4.CollectionUtils;

public class EbModelList extends BgmdModelList {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_cleardata".equals(key)) {
            BillList billList =this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Exactly one row is required, so selecting none or several rows both show the same
            // tip.
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "EbModelList_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Long modelId = (Long) listSelectedRow.getPrimaryKeyValue();
            // Only models in the user's limited model list may be queried; the tip names the
            // selected row.
            if (!MemberPermHelper.getLimitedModelListByUser().contains(modelId)){
                this.getView().showTipNotification(ResManager.loadResFormat("当前用户不是体系“%1”的管理员，不能进行数据查询。", "EbModelList_4", "epm-eb-formplugin", listSelectedRow.getName()));
                return;
            }
            this.openEpmClearData(modelId);
        }else if ("upgrade".equals(key)){
            this.upgradeModel();
        }else if ("testrollback".equals(key)){
            // A true result gives the success notice and false gives the "nothing to roll back"
            // tip.
            if(UpgradeProgressUtil.rollBack()){
                this.getView().showSuccessNotification(ResManager.loadKDString("回滚成功", "EbModelList_13", "epm-eb-formplugin", new Object[0]));
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("无可回滚数据", "EbModelList_14", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    private void upgradeModel() {

        BillList billList =this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Unlike the data query button, any number of rows from one upward is accepted here.
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "EbModelList_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<Long> needUpgradeModel = new ArrayList<>(16);
        List<Long> oldEbModelList  = new ArrayList<>(16);
        Long userId = UserUtils.getUserId();
        for (ListSelectedRow selectedRow : selectedRows) {
            Long modelId = (Long) selectedRow.getPrimaryKeyValue();
            needUpgradeModel.add(modelId);
            boolean oldEbModel = ModelServiceHelper.isOldEbModel(modelId);
            if (oldEbModel) {
                oldEbModelList.add(modelId);
            }
            Set<Long> managersByModel = ModelServiceHelper.getManagersByModel(modelId);
            // The first model the user does not manage ends the method, so no branch below runs
            // unless the user manages all selected models.
            if (!managersByModel.contains(userId)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前用户非所有待升级体系的管理员,不可执行升级", "EbModelList_12", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        // Branch order matters because only the first true condition acts, and a held upgrade lock
        // therefore always shows progress before any other state is checked.
        if (UpgradesHelper.isUpLocked()) {
            this.showUpgradeProgress();
        } else if (UpgradeProgressUtil.reUpgradeTest(needUpgradeModel)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前数据中心费用预算体系已升级", "EbModelList_5", "epm-eb-formplugin", new Object[0]));
        } else if (UpgradeProgressUtil.upgradeFailed()) {
            this.openUpgradeConfirm(needUpgradeModel);
        } else if (UpgradeProgressUtil.upgradeRollFailed()) {
            //尝试回滚
            boolean success = UpgradeProgressUtil.rollBack();
            // The confirmation is offered again only after the automatic rollback succeeds.
            if (success) {
                this.openUpgradeConfirm(needUpgradeModel);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("自动回滚失败,请联系管理员", "EbModelList_6", "epm-eb-formplugin", new Object[0]));
            }
        } else if (UpgradeProgressUtil.doPreUpgrades(needUpgradeModel)){
            // The pre-upgrade runs through the thread pool under the task name "doPreUpgrades",
            // and the progress dialog is opened right after it is submitted.
            EBThreadPoolExecutor.executeOnce(
                    () -> UpgradesServiceImpl.getInstance().doPreUpgrades(UpgradesRecordHelper.getMainRecordNew(null)),
                    "doPreUpgrades"
            );
            this.showUpgradeProgress();
        } else if (CollectionUtils.isNotEmpty(oldEbModelList)) {
            this.openUpgradeConfirm(needUpgradeModel);
        } else {
            this.getView().showMessage(ResManager.loadKDString("当前数据中心不存在需要升级的费用预算体系", "EbModelList_7", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void openUpgradeConfirm(List<Long> needUpgradeModel) {
        boolean upLocked = UpgradesHelper.isUpLocked();
        // A held lock sends the user to the progress dialog instead of the confirmation.
        if (upLocked) {
            showUpgradeProgress();
            return;
        }
        Map<String, Object> params = new HashMap<>(16);
        // Model ids travel as a Base64-serialized list under "modelIds"; the confirmation's return
        // data is decoded the same way in showUpgradeCheck.
        params.put("modelIds", SerializationUtils.serializeToBase64(needUpgradeModel));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_upgradeconfirm");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("费用预算升级提示", "EbModelList_8", "epm-eb-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "upgradeConfirm");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    private void openEpmClearData(Object primaryKeyValue) {
        FormShowParameter formShow;
        formShow = new FormShowParameter();
        // isNewEbForm picks both the target form and the parameter key: "epm_dataanalyse" with
        // "MODELID", or "epm_olapdataclear" with "model".
        if (isNewEbForm()) {
            formShow.setFormId("epm_dataanalyse");
            formShow.setCustomParam("MODELID", primaryKeyValue);
        } else {
            formShow.setFormId("epm_olapdataclear");
            formShow.setCustomParam("model", primaryKeyValue);
        }
        formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShow.setCaption(ResManager.loadKDString("数据查询", "EbModelList_3", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(formShow);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only two action ids are handled here; closing the progress dialog ("ebModelUpgrade")
        // does nothing beyond the superclass call.
        if (actionId.equals("upgradeConfirm")) {
            showUpgradeCheck(e);
        } else if ("showUpgradeCheck".equals(actionId)) {
            Object returnData = e.getReturnData();
            // The list is refreshed only when the check form returns exactly the string "success".
            boolean success = Objects.equals("success", returnData);
            if (success) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    private void showUpgradeCheck(ClosedCallBackEvent e) {

        Object returnData = e.getReturnData();
        // Empty return data ends the chain, as does an empty decoded list, so the check form opens
        // only for a non-empty list of model ids.
        if (!ObjectUtils.isEmpty(returnData)) {
            List<Long> models = (List<Long>) SerializationUtils.deSerializeFromBase64((String) returnData);
            if (CollectionUtils.isNotEmpty(models)) {
                doShowUpgradeCheck(models);
            }
        }

    }

    private void doShowUpgradeCheck(List<Long> models) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("modelIds", SerializationUtils.serializeToBase64(models));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_upgradecheck");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("费用预算升级检查", "EbModelList_9", "epm-eb-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "showUpgradeCheck");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    private void showUpgradeProgress() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_upgradeprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("费用预算升级", "EbModelList_10", "epm-eb-formplugin", new Object[0]));
        showParameter.setCustomParam("msg", ResManager.loadKDString("正在执行费用预算升级", "EbModelList_11", "epm-eb-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "ebModelUpgrade");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(true);
        getView().showForm(showParameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        boolean newEbForm = isNewEbForm();
        if (newEbForm) {
            // On the new form the upgrade and rollback-test buttons are hidden.
            getView().setVisible(false, "upgrade","testrollback");
        }
    }
}
