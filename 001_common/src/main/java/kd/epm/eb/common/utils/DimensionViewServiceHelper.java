package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度视图服务
 */
public class DimensionViewServiceHelper {

    private static final DimensionViewServiceHelper INSTANCE = new DimensionViewServiceHelper();

    public static DimensionViewServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 维度的基准视图（来源为 1 的视图）id，没有时为 0
     */
    public Long queryBaseViewIdByNumber(Long modelId, String dimNumber) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension.number", "=", dimNumber);
        filter.and("source", "=", "1");
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "id", filter.toArray());
        return view == null ? 0L : view.getLong("id");
    }
}
