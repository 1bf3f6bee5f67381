/*
 * Cancels the submission of reports. Each report that was submitted and is not completed is
 * removed from its eb_approvebill entry list, and its report process gets back the status it had
 * before submission. An approval bill left with no entries is deleted. Reports that cannot be
 * cancelled are collected as errors in one OperationResult and shown together, while the number of
 * cancelled reports is shown as a success notice.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * 取消提交：报表移出审批单（eb_approvebill），回到提交前的状态；审批单没有报表时删除
 */
public class CommitCancel {

    private final IBgTaskExecutePlugin formPlugin;

    public CommitCancel(IBgTaskExecutePlugin formPlugin) {
        this.formPlugin = formPlugin;
    }

    public void cancelCommit(ApproveBillSubMitInfo bgmBill) {
        OperationResult result = new OperationResult();
        int count = 0;
        for (ApproveBillRptTemp rptTemp : bgmBill.getRptTemps()) {
            // A report with no approval bill id was never submitted.
            if (IDUtils.isNull(rptTemp.getApproveBillId())) {
                addError(result, ResManager.loadResFormat("报表“%1”未提交，不能取消提交。", "CommitCancel_1",
                        "epm-eb-formplugin", rptTemp.getTempName()));
            } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(rptTemp.getStatus())) {
                addError(result, ResManager.loadResFormat("报表“%1”已审核，不能取消提交。", "CommitCancel_2",
                        "epm-eb-formplugin", rptTemp.getTempName()));
            } else {
                cancel(rptTemp);
                count++;
            }
        }
        // The bill count is the number of reports asked for, not only the failures. For example,
        // the error title can read "3 reports, some did not pass".
        result.setBillCount(bgmBill.getRptTemps().size());
        if (!result.isSuccess()) {
            CommitCommandUtil.showErrInfo(result, formPlugin.getView());
        }
        // Both messages can appear together. For example, 3 reports with one completed give one
        // error and "cancelled 2".
        if (count > 0) {
            formPlugin.getView().showSuccessNotification(ResManager.loadResFormat("已取消提交%1张报表。", "CommitCancel_3",
                    "epm-eb-formplugin", count));
        }
    }

    private void cancel(ApproveBillRptTemp rptTemp) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(rptTemp.getApproveBillId(), "eb_approvebill");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        String oldStatus = null;
        for (Iterator<DynamicObject> it = entries.iterator(); it.hasNext(); ) {
            DynamicObject entry = it.next();
            DynamicObject process = entry.getDynamicObject("reportprocess");
            // Removes the entry that points to this report process. Its oldstatus holds the status
            // from before submission.
            if (process != null && process.getLong("id") == rptTemp.getRptId()) {
                oldStatus = entry.getString("oldstatus");
                it.remove();
            }
        }
        DynamicObject process = BusinessDataServiceHelper.loadSingle(rptTemp.getRptId(), "eb_reportprocess");
        // An empty oldstatus falls back to unstarted.
        process.set("status", StringUtils.isEmpty(oldStatus) ? BgTaskStateEnum.UNSTARTED.getNumber() : oldStatus);
        process.set("approvebill", null);
        SaveServiceHelper.save(new DynamicObject[]{process});
        // An approval bill with no entries left is deleted instead of being saved empty.
        if (entries.isEmpty()) {
            DeleteServiceHelper.delete("eb_approvebill", new QFilter("id", "=", bill.getLong("id")).toArray());
        } else {
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    private void addError(OperationResult result, String message) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setTitle(ResManager.loadKDString("不能取消提交", "CommitCancel_0", "epm-eb-formplugin"));
        info.setMessage(message);
        result.addErrorInfo(info);
    }
}
