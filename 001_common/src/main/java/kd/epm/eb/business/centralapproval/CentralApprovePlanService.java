/*
 * Looks up the approval plans of one model that reference a given central scheme, and returns each
 * one as a DTO built from its name alone.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.centralapproval.entity.ApprovePlanDto;

/**
 * 审批方案服务
 */
public class CentralApprovePlanService {

    /**
     * Created eagerly and shared; the class holds no other state, so every caller can use this one
     * instance.
     */
    private static final CentralApprovePlanService INSTANCE = new CentralApprovePlanService();

    public static CentralApprovePlanService getInstance() {
        return INSTANCE;
    }

    /**
     * 引用该归口方案的审批方案
     */
    public List<ApprovePlanDto> getApprovePlanByCentralPlanIds(long schemeId, Long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        // Both conditions must hold, so a plan that uses the scheme in another model is left out;
        // an empty list is returned when nothing matches.
        filter.and(new QFilter("centralschemes.id", "=", schemeId));
        List<ApprovePlanDto> plans = new ArrayList<>(16);
        for (DynamicObject plan : QueryServiceHelper.query("eb_approveplan", "id,name", filter.toArray())) {
            plans.add(new ApprovePlanDto(plan.getString("name")));
        }
        return plans;
    }
}
