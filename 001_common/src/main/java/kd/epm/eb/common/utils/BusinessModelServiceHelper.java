/*
 * Reads business model data from eb_businessmodel and eb_dataset with QueryServiceHelper. It
 * covers a model's basic fields, a model's preset business model, the ids of its datasets, and
 * which dimension view each dimension uses. The view lookups read the entryentity rows, each of
 * which pairs a dimension with a view. The instance methods are reached through the shared
 * INSTANCE, while getEditViewIds is static. No result is cached, so each call queries again.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务模型服务
 */
public class BusinessModelServiceHelper {

    private static final BusinessModelServiceHelper INSTANCE = new BusinessModelServiceHelper();

    public static BusinessModelServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 业务模型（id、编码、名称），不存在时为null
     */
    public DynamicObject getBusinessModel(Long bizModelId) {
        // Filters on id alone and reads only id, number and name.
        return QueryServiceHelper.queryOne("eb_businessmodel", "id,number,name", new QFilter("id", "=", bizModelId).toArray());
    }

    /**
     * 体系的预置业务模型（id），没有时为null
     */
    public DynamicObject getPresetBizModelByModelId(Long modelId) {
        // Both conditions must hold: the model matches and preset is true.
        return QueryServiceHelper.queryOne("eb_businessmodel", "id",
                new QFilter("model", "=", modelId).and("preset", "=", true).toArray());
    }

    /**
     * 业务模型的数据集
     */
    public List<Long> queryDataSetIds(Long bizModelId) {
        List<Long> ids = new ArrayList<>(16);
        // The list follows the query's row order; a business model with no datasets gives an empty
        // list.
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id",
                new QFilter("businessmodel", "=", bizModelId).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 业务模型各维度编辑用的视图：维度编码 -> 视图 id（0 为基准视图）
     */
    public static Map<String, Long> getEditViewIds(Long bizModelId) {
        Map<String, Long> views = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel",
                "entryentity.dimension.number dimnumber,entryentity.view view", new QFilter("id", "=", bizModelId).toArray())) {
            // Entry rows with no dimension number are skipped; when a dimension appears twice, the
            // last row read wins.
            if (row.getString("dimnumber") != null) {
                views.put(row.getString("dimnumber"), row.getLong("view"));
            }
        }
        return views;
    }

    /**
     * 模型的业务模型中该维度（编码）所用的视图 id，没有时为 0
     */
    public Long getViewId(Long bizModelId, String dimNumber, Long modelId) {
        QFilter filter = new QFilter("id", "=", bizModelId).and("model", "=", modelId)
                .and("entryentity.dimension.number", "=", dimNumber);
        DynamicObject row = QueryServiceHelper.queryOne("eb_businessmodel", "entryentity.view view", filter.toArray());
        // A missing row gives 0 rather than null.
        return row == null ? 0L : row.getLong("view");
    }

    /**
     * 业务模型中各维度所用的视图：维度 id -> 视图 id，没有视图的维度为 0
     */
    public Map<Long, Long> getViewIds(Long bizModelId, Set<Long> dimIds) {
        Map<Long, Long> viewIds = new HashMap<>(16);
        // Every requested dimension starts at 0, so dimensions with no entry still appear, and
        // query rows then overwrite their own keys; e.g. dimIds {1, 2} with one entry 1 -> 9 give
        // {1: 9, 2: 0}.
        dimIds.forEach(dimId -> viewIds.put(dimId, 0L));
        QFilter filter = new QFilter("id", "=", bizModelId).and("entryentity.dimension", "in", dimIds);
        for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel",
                "entryentity.dimension dimension,entryentity.view view", filter.toArray())) {
            viewIds.put(row.getLong("dimension"), row.getLong("view"));
        }
        return viewIds;
    }
}
