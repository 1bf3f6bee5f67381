/*
 * Checks whether a dimension member may be cut and records the cut for a later step. beforeAction
 * runs the inherited checks and refuses preset members. For models where isModelByEB is false, it
 * also refuses a member that appears in an in-use approval adjustment of the same model. On
 * success it stores the serialized dimension info in the page cache under cutMemberIds and writes
 * an operation log. Refusals are tip notifications on a form, but a KDBizException when the entity
 * number is the openapi marker. Fixed system dimensions are matched by member id in a column named
 * after the dimension, and other dimensions by member number inside each adjustment's dimension
 * JSON.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.StateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 维度 - 成员 - 剪切
 */
public class MemberCutAction extends MemberPermAction {

    /**
     * 构造函数
     *
     * @param view        * 视图
     * @param plugin      * 表单插件
     * @param dataModel   * 页面数据模型
     * @param pageCache   * 页面缓存
     * @param dimInfo     * 当前维度对象
     */
    public MemberCutAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
                           @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
        // Registers the system dimensions whose adjustment rows carry their own column; the set is
        // a static HashSet, so building more instances adds no duplicates.
        fixDims.add(SysDimensionEnum.Entity.getNumber());
        fixDims.add(SysDimensionEnum.Account.getNumber());
        fixDims.add(SysDimensionEnum.BudgetPeriod.getNumber());
        fixDims.add(SysDimensionEnum.AuditTrail.getNumber());
        fixDims.add(SysDimensionEnum.Version.getNumber());
        fixDims.add(SysDimensionEnum.DataType.getNumber());
        fixDims.add(SysDimensionEnum.Currency.getNumber());
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // Stops at once when the inherited checks have already refused the action.
        if (!isBeforeAction()) {
            return;
        }

        //校验预置成员及是否已发生审批调整
        String dimensionNumber = getDimInfo().getDimension().getNumber();
        long modelId = getDimInfo().getModel().getId();
        // A preset member can never be cut: open API callers get an exception, and form users get
        // a tip with the flag cleared.
        if (MemberSourceEnum.PRESET.getIndex().equals(getDimInfo().getMember().getMembersource())) {
            //预置成员
            if (OPENAPI.equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("不可移动预置成员。", "DimMemBaseAction_45", "epm-eb-cube"));
            } else {
                setBeforeAction(false);
                getView().showTipNotification(ResManager.loadKDString("不可剪切预置成员", "DimMemBaseAction_6", "epm-eb-cube"));
                return;
            }
        } else {
            IModelCacheHelper modelCache = getModelCache(modelId);
            // The approval-adjustment check runs only when the cached model reports isModelByEB as
            // false.
            if (!modelCache.getModelobj().isModelByEB()) {
                if (checkByDecomposeAdjust(dimensionNumber)) {
                    setBeforeAction(false);
                    return;
                }
            }
            if (isBeforeAction()) {
                // The whole DimManagerInfo is serialized to Base64 so it can be kept as a string
                // under cutMemberIds in this page's cache.
                getPageCache().put("cutMemberIds", SerializationUtils.serializeToBase64(getDimInfo()));
                String opName = ResManager.loadKDString("维度成员剪切", "MemberCutAction_0", "epm-eb-formplugin");
                String opDescription = ResManager.loadResFormat("维度-%1，剪切维度成员及子成员-(%2)", "MemberCutAction_1",
                        "epm-eb-formplugin", getDimInfo().getDimension().getName(), getDimInfo().getMember().getName() + '-' + getDimInfo().getMember().getNumber());
                writeLog(opName, opDescription);
            } else {
                getPageCache().remove("cutMemberIds");
            }
        }
    }

    @Override
    public void doAction() {
        super.doAction();
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }

    /**
     * Returns true when a tip was shown and the cut must stop, and false when no in-use adjustment
     * refers to the member; for open API callers a match throws instead of returning.
     */
    private boolean checkByDecomposeAdjust(@NotNull final String dimensionNumber) {
        String memberNumber = getDimInfo().getMember().getNumber();
        //处理固定维
        if (fixDims.contains(dimensionNumber)) {
            QFBuilder builder = new QFBuilder();
            builder.add("model", QCP.equals, getDimInfo().getModel().getId());
            // The column name is the lowercased dimension number, and it is compared with the
            // member id, not its number.
            builder.add(dimensionNumber.toLowerCase(), QCP.equals, getDimInfo().getMember().getId());
            builder.add("state", QCP.equals, StateEnum.USING.getCode());
            boolean exists = QueryServiceHelper.exists("eb_decomposeadjust", builder.toArrays());
            if (exists) {
                if (OPENAPI.equals(getBizEntityNumber())) {
                    throw new KDBizException(ResManager.loadKDString("该维度成员已发生审批调整，不允许进行移动操作", "DimMemBaseAction_46", "epm-eb-cube"));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("该维度成员已发生审批调整，不允许进行剪切粘贴操作", "DimMemBaseAction_32", "epm-eb-cube"));
                    return true;
                }
            }
        }
        //处理其他维
        else {
            QFBuilder builder = new QFBuilder();
            builder.add("model", QCP.equals, getDimInfo().getModel().getId());
            builder.add("state", QCP.equals, StateEnum.USING.getCode());
            ORM orm = ORM.create();
            // Counts the in-use adjustments of the model first so their rows can be loaded page by
            // page rather than all at once.
            int totalCount = orm.count(String.join(".","QueryServiceHelper","eb_decomposeadjust"), "eb_decomposeadjust", "0 c", builder.toArrays());
            int pageSize = 2000;
            // This is ceiling division. For example, 4500 rows with pageSize 2000 leaves a
            // remainder of 500, giving 2 + 1 = 3 pages at offsets 0, 2000 and 4000. Exactly 4000
            // rows gives 2 pages.
            int pageTotal = (totalCount % pageSize == 0) ? (totalCount / pageSize) : (totalCount / pageSize + 1);
            for (int pageNum = 0; pageNum < pageTotal; pageNum++) {
                int pageIndex = pageNum * pageSize;
                DynamicObject[] collection = BusinessDataServiceHelper.load("eb_decomposeadjust", "dimensionjson", builder.toArrays(), "id", pageIndex, pageSize);
                // An empty or null page ends the scan with false, without reading any further
                // pages.
                if (collection == null || collection.length == 0) {
                    return false;
                }
                for (int i = 0; i < collection.length; i++) {
                    DynamicObject dynamicObject = collection[i];
                    String dimensionJson = dynamicObject.getString("dimensionjson");
                    // Rows with no dimension JSON cannot name the member and are skipped.
                    if (StringUtils.isEmpty(dimensionJson)){
                        continue;
                    }
                    Map<String, String> dimensionMaps = (Map) JSON.parse(dimensionJson);
                    // The JSON maps each dimension number to a member number, so this branch
                    // matches on the number, unlike the id match in the fixed-dimension branch.
                    if (memberNumber.equals(dimensionMaps.get(dimensionNumber))) {
                        if (OPENAPI.equals(getBizEntityNumber())) {
                            throw new KDBizException(ResManager.loadKDString("该维度成员已发生审批调整，不允许进行移动操作", "DimMemBaseAction_46", "epm-eb-cube"));
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("该维度成员已发生审批调整，不允许进行剪切粘贴操作", "DimMemBaseAction_32", "epm-eb-cube"));
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shared by all instances and filled by the constructor; it decides which of the two matching
     * strategies checkByDecomposeAdjust uses.
     */
    private static final Set<String> fixDims = new HashSet<>();
}
