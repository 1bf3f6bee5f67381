/*
 * Creates dimension-member actions and the DimManagerInfo they work on. buildDim resolves model,
 * dimension and member through the model cache. getAction maps an action enum to its class and
 * stamps the enum's number as the action key. Callers build the info first and pass it into
 * getAction.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

/**
 * 维度成员操作工厂：按操作标识创建 Action，按体系、维度、成员构建当前对象
 */
public class ActionFactory {

    /**
     * 成员不在维度里（未选成员行）时，当前成员为 id 为该值、没有编码的成员
     */
    public static DimManagerInfo buildDim(Long modelId, long dimId, long memberId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimId);
        // A missing dimension skips the member lookup instead of failing, and the null dimension
        // goes into the info as it is.
        Member member = dimension == null ? null : dimension.getMember(memberId);
        // A found member is cloned before it goes into the info. When none is found, a member
        // carrying only the given id is used; for example, memberId 0 gives id 0 with null number
        // and name.
        return new DimManagerInfo(modelCache.getModelobj(), dimension, member == null ? new Member(memberId, null, null) : member.clone());
    }

    public static IAction getAction(DimMembActionEnum actionEnum, IFormView view, IFormPlugin plugin, IDataModel dataModel,
                                    IPageCache pageCache, DimManagerInfo dimInfo) {
        IAction action;
        switch (actionEnum) {
            case ADDCHILD:
                action = new MemberAddChildAction(view, plugin, dataModel, pageCache, dimInfo);
                break;
            case CUT:
                action = new MemberCutAction(view, plugin, dataModel, pageCache, dimInfo);
                break;
            default:
                // Only ADDCHILD and CUT are mapped; any other value throws, with the enum name as
                // the message.
                throw new IllegalArgumentException(actionEnum.name());
        }
        // The key is set after construction, so constructors do not see it yet.
        action.setActionKey(actionEnum.getNumber());
        return action;
    }
}
