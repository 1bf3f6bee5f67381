/*
 * Model checks. The old-model and BGMD checks are handed to NewEbAppUtil. The manager checks load
 * the managers entry of epm_model and read each row's fbasedataid as a user id.
 */
package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 体系服务
 */
public class ModelServiceHelper {

    /**
     * 是否旧版费用预算体系
     */
    public static boolean isOldEbModel(Long modelId) {
        return NewEbAppUtil.isOldEbModel(modelId);
    }

    /**
     * 是否预算编制（BGMD）体系
     */
    public static boolean isBGMDModel(Long modelId) {
        return NewEbAppUtil.checkAppByModel(modelId, ApplicationTypeEnum.BGMD);
    }

    /**
     * 体系管理员（epm_model.managers）
     */
    public static Set<Long> getManagersByModel(Long modelId) {
        Set<Long> managers = new LinkedHashSet<>(16);
        // Only the managers field is loaded; a missing model gives an empty set rather than null.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model", "managers");
        if (model != null) {
            for (DynamicObject manager : model.getDynamicObjectCollection("managers")) {
                managers.add(manager.getLong("fbasedataid"));
            }
        }
        return managers;
    }

    /**
     * 当前用户是否体系管理员
     */
    public static boolean isModelManager(Long modelId) {
        // Loads the model again on each call and compares it with the current user's id.
        return getManagersByModel(modelId).contains(UserUtils.getUserId());
    }
}
