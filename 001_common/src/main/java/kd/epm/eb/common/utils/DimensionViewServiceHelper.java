/*
 * Tells which dimensions may use views and finds a dimension's base view. Seven preset dimensions
 * from SysDimensionEnum are excluded from views. Any other dimension number, custom ones included,
 * counts as having views. The base view lookup reads eb_dimensionview, filtered by model,
 * dimension number and source.
 */
package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度视图服务
 */
public class DimensionViewServiceHelper {

    private static final DimensionViewServiceHelper INSTANCE = new DimensionViewServiceHelper();

    /** 不建视图的预置维度 */
    private static final Set<String> NO_VIEW_DIMS = new HashSet<>(Arrays.asList(SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.Metric.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Account.getNumber()));

    /**
     * 维度能否按视图选成员
     */
    public static boolean hasView(String dimNumber) {
        // A number outside the set, including null, gives true.
        return !NO_VIEW_DIMS.contains(dimNumber);
    }

    public static DimensionViewServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 维度的基准视图（来源为 1 的视图）id，没有时为 0
     */
    public Long queryBaseViewIdByNumber(Long modelId, String dimNumber) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension.number", "=", dimNumber);
        // source is compared with the text "1", not a number.
        filter.and("source", "=", "1");
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "id", filter.toArray());
        return view == null ? 0L : view.getLong("id");
    }
}
