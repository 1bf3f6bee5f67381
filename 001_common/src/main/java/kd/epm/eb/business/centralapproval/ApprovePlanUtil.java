/*
 * Changes central schemes in eb_centralscheme. updateStatus loads the given schemes, sets their
 * status with the current user and time as modifier and modify date, and saves them in one batch.
 * deleteSchemes deletes schemes by id.
 */
package kd.epm.eb.business.centralapproval;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 归口方案的启用、关闭与删除
 */
public class ApprovePlanUtil {

    private static final String CENTRAL_SCHEME = "eb_centralscheme";

    private static final ApprovePlanUtil INSTANCE = new ApprovePlanUtil();

    public static ApprovePlanUtil getInstance() {
        return INSTANCE;
    }

    public void updateStatus(boolean enable, List<Long> schemeIds) {
        // Only these fields are loaded, and ids with no matching scheme are simply absent from the
        // array.
        DynamicObject[] schemes = BusinessDataServiceHelper.load(CENTRAL_SCHEME, "id,status,modifier,modifydate",
                new QFilter("id", "in", schemeIds).toArray());
        for (DynamicObject scheme : schemes) {
            // Status holds the boolean passed in: true to enable, false to close.
            scheme.set("status", enable);
            scheme.set("modifier", UserUtils.getUserId());
            scheme.set("modifydate", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(schemes);
    }

    /**
     * 删除方案；其审批组织、审批人和审批科目分录随方案一起删除
     */
    public void deleteSchemes(List<Long> schemeIds) {
        DeleteServiceHelper.delete(CENTRAL_SCHEME, new QFilter("id", "in", schemeIds).toArray());
    }
}
