/*
 * A shared singleton that builds a FilterBuilder for a filter condition against the metadata of
 * the entity named by the given number.
 */
package kd.epm.eb.common.utils.control;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;

/**
 * 控制条件工具
 */
public class ConditionUtils {

    private static final ConditionUtils instance = new ConditionUtils();

    public static ConditionUtils get() {
        return instance;
    }

    /**
     * 按单据实体构建过滤条件
     */
    public FilterBuilder getFilterBuilder(String entityNumber, FilterCondition filterCondition) {
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), filterCondition);
        // buildFilter runs before the builder is returned, so callers receive a filter that is
        // already built.
        filterBuilder.buildFilter();
        return filterBuilder;
    }
}
