/*
 * Base for member actions that need write permission on the current member. It runs the inherited
 * checks first, then the permission check. Subclasses call it before adding their own checks and
 * stop when it has cleared the flag.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 维度成员操作 - 需要当前成员写权限（维度未控制成员权限时不校验）
 */
public class MemberPermAction extends BaseOperationAction {

    public MemberPermAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
                            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        if (!isBeforeAction()) {
            return;
        }
        // Fetches the ids of the members the user may write in this dimension and model; the
        // arguments 0L and TRUE are passed as they stand.
        Set<Long> permIds = DimMembPermHelper.getPermMembIds(getDimInfo().getDimension().getNumber(),
                getDimInfo().getModel().getId(), 0L, DataPermTypeEnum.WRITE, Boolean.TRUE);
        // A null set skips the check. A non-null set, even an empty one, must contain the member
        // id, so an empty set blocks every member, including a placeholder id 0.
        if (permIds != null && !permIds.contains(getDimInfo().getMember().getId())) {
            getView().showTipNotification(ResManager.loadKDString("没有该成员的写权限。", "MemberPermAction_0", "epm-eb-formplugin"));
            setBeforeAction(false);
        }
    }
}
