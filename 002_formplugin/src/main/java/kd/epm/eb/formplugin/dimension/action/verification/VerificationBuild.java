/*
 * Builds the basic check for member actions as a lambda. The lookup runs each time verification()
 * is called, not when of() is called.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.BaseOperationAction;

/**
 * 操作基础校验：当前成员仍在体系的维度里（页面数据可能已过期）
 */
public class VerificationBuild {

    public static IVerification of(DimManagerInfo dimInfo, BaseOperationAction action, IFormPlugin plugin, IFormView view, IPageCache pageCache) {
        return () -> {
            String dimNumber = dimInfo.getDimension().getNumber();
            // Looks the member up again in the model cache by dimension number and member id. A
            // member removed since the page loaded makes the check show a tip and return false.
            if (ModelCacheContext.getOrCreate(dimInfo.getModel().getId()).getMember(dimNumber, dimInfo.getMember().getId()) == null) {
                view.showTipNotification(ResManager.loadKDString("成员已不存在，请刷新后重试。", "VerificationBuild_0", "epm-eb-formplugin"));
                return false;
            }
            return true;
        };
    }
}
