/*
 * Checks the report templates of an approval bill before submission, adding one error per blocked
 * report to the operation result. The enable flags of all templates are loaded in one query. Each
 * report is then checked in order: a missing or disabled template is reported first, and otherwise
 * a report in UNDERWAY or COMPLETED status. The bill count is set to the number of reports, and
 * the return value counts every error in the result, including any added before this call.
 */
package kd.epm.eb.business.approveBill;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;

/**
 * 提交前的报表校验
 */
public class CommitCheck {

    /**
     * 模板不存在或已禁用、报表已提交或已审核时不能提交，原因逐张写入 result
     *
     * @return true 表示有不能提交的报表
     */
    public boolean checkCommitRptTempNotValiad(ApproveBillSubMitInfo bgmBill, OperationResult result) {
        // Maps template id to its enable flag for the templates that exist, so an absent id means
        // the template is missing.
        Map<Long, Boolean> enables = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_templateentity", "id,enable",
                new QFilter("id", "in", bgmBill.getRptTemps().stream().map(ApproveBillRptTemp::getTempId).collect(Collectors.toSet())).toArray())) {
            enables.put(row.getLong("id"), row.getBoolean("enable"));
        }
        for (ApproveBillRptTemp rptTemp : bgmBill.getRptTemps()) {
            // Boolean.TRUE.equals treats both absent and false as unusable, so missing and
            // disabled templates share one message.
            if (!Boolean.TRUE.equals(enables.get(rptTemp.getTempId()))) {
                addError(result, ResManager.loadResFormat("报表“%1”的模板不存在或已禁用，不能提交。",
                        "CommitCheck_1", "epm-eb-business", rptTemp.getTempName()));
            } else if (BgTaskStateEnum.UNDERWAY.getNumber().equals(rptTemp.getStatus())
                    || BgTaskStateEnum.COMPLETED.getNumber().equals(rptTemp.getStatus())) {
                addError(result, ResManager.loadResFormat("报表“%1”已提交或已审核，不能再次提交。",
                        "CommitCheck_2", "epm-eb-business", rptTemp.getTempName()));
            }
        }
        result.setBillCount(bgmBill.getRptTemps().size());
        // getAllErrorInfo also includes errors already in result before this method ran.
        return !result.getAllErrorInfo().isEmpty();
    }

    private void addError(OperationResult result, String message) {
        OperateErrorInfo info = new OperateErrorInfo();
        // Every error carries the same title, and only the message names the report.
        info.setTitle(ResManager.loadKDString("报表不能提交", "CommitCheck_0", "epm-eb-business"));
        info.setMessage(message);
        result.addErrorInfo(info);
    }
}
