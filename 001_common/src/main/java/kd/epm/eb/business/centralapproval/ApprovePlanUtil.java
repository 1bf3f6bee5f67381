package kd.epm.eb.business.centralapproval;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
        DynamicObject[] schemes = BusinessDataServiceHelper.load(CENTRAL_SCHEME, "id,status,modifier,modifydate",
                new QFilter("id", "in", schemeIds).toArray());
        for (DynamicObject scheme : schemes) {
            scheme.set("status", enable);
            scheme.set("modifier", UserUtils.getUserId());
            scheme.set("modifydate", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(schemes);
    }

    /**
     * 删除方案及其审批组织、审批人和审批科目分录
     */
    public void deleteSchemes(List<Long> schemeIds) {
        DBRoute epm = DBRoute.of("epm");
        String ids = schemeIds.stream().map(String::valueOf).reduce((a, b) -> a + "," + b).orElse("0");
        try (TXHandle tx = TX.required()) {
            try {
                DB.execute(epm, "delete from t_eb_centralschemechecker where fentryid in "
                        + "(select fentryid from t_eb_centralschemeorg where fid in (" + ids + "))");
                DB.execute(epm, "delete from t_eb_centralschemeorg where fid in (" + ids + ")");
                DB.execute(epm, "delete from t_eb_centralschemeaccount where fid in (" + ids + ")");
                DeleteServiceHelper.delete(CENTRAL_SCHEME, new QFilter("id", "in", schemeIds).toArray());
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
