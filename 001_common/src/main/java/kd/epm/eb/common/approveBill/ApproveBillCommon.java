/*
 * Shared helpers for approval bills.
 */
package kd.epm.eb.common.approveBill;

import java.util.Collection;
import java.util.stream.Collectors;

import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;

/**
 * 审批单公共方法
 */
public class ApproveBillCommon {

    /**
     * 报表的模板 id，去重后以逗号连接
     */
    public static String getTempIds(Collection<ApproveBillRptTemp> rptTemps) {
        // Example: template ids 5, 5 and 7 give "5,7"; first-seen order is kept, and a null id
        // becomes "null".
        return rptTemps.stream().map(t -> String.valueOf(t.getTempId())).distinct().collect(Collectors.joining(","));
    }
}
