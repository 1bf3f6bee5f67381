/*
 * Reads report process rows by id and sums up each one as its status and approval bill id.
 */
package kd.epm.eb.common.approveBill;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 审批单查询
 */
public class ApproveBillQuery {

    /**
     * 报表实例 id -> "状态!审批单 id"；不在审批单中的报表审批单部分为空（"0!"）；无状态且不在审批单中的为空
     */
    public Map<Long, String> getProcessOtherInfos(Set<Long> rptIds) {
        Map<Long, String> infos = new HashMap<>(rptIds.size());
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "id,status,approvebill",
                new QFilter("id", "in", rptIds).toArray())) {
            long bill = row.getLong("approvebill");
            // Example: status S with bill 0 gives "S!"; no status with bill 9 gives "!9".
            String info = Objects.toString(row.getString("status"), "") + "!" + (bill == 0L ? "" : String.valueOf(bill));
            // Ids with no process row get no entry in the map.
            infos.put(row.getLong("id"), "!".equals(info) ? "" : info);
        }
        return infos;
    }
}
