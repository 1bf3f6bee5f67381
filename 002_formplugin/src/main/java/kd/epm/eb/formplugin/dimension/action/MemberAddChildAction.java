/*
 * Add-child action that puts one rule on top of the write-permission check: the dimension's none
 * member may not get children.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 维度 - 成员 - 新增下级：空成员下不能新增
 */
public class MemberAddChildAction extends MemberPermAction {

    public MemberAddChildAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
                                @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // Returns early when an inherited check already failed, so at most one tip is shown.
        if (!isBeforeAction()) {
            return;
        }
        // Compares the dimension's none-member number with the current member's number. A member
        // without a number, such as the one buildDim makes for id 0, does not match and passes.
        if (getDimInfo().getDimension().getNoneNumber().equals(getDimInfo().getMember().getNumber())) {
            getView().showTipNotification(ResManager.loadKDString("空成员下不能新增下级成员。", "MemberAddChildAction_0", "epm-eb-formplugin"));
            setBeforeAction(false);
        }
    }
}
