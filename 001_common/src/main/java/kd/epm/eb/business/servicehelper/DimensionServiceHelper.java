/*
 * Helpers for dimension data: they map a dimension number to its member entity, fetch a dimension
 * row by number, and walk the member tree of one dimension. The walk loads every member of the
 * dimension once. It then collects the descendants level by level in memory and turns each row
 * into a map of the requested fields.
 */
package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度服务
 */
public class DimensionServiceHelper {

    /**
     * 维度成员所在的实体：系统维度各有其实体，其余为自定义维度成员
     */
    public static String getMemberKeyByDimNum(String dimNumber) {
        return SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
    }

    /**
     * 维度成员（成员树实体 entity）的所有下级，按层次先上后下；includeSelf 时含成员自己。每个成员一个字段表 fields
     */
    public static List<Map<String, Object>> getAllChildrenObject(String entity, Long modelId, long dimensionId, long memberId,
            String fields, boolean includeSelf) {
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId);
        // parent is added so that rows can be linked; fields must include id, because levels are
        // matched on it.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields + ",parent", filter.toArray());
        List<Map<String, Object>> result = new ArrayList<>(16);
        Set<Long> level = Set.of(memberId);
        // When includeSelf is set, the member itself comes first, ahead of its descendants.
        rows.stream().filter(row -> includeSelf && row.getLong("id") == memberId).forEach(row -> result.add(values(row, fields)));
        // Breadth-first: each pass takes the rows whose parent is in the current level. Example: A
        // with children B and C, and D under B, gives B, C, D, after A when A is included.
        while (!level.isEmpty()) {
            Set<Long> next = new HashSet<>(16);
            for (DynamicObject row : rows) {
                if (level.contains(row.getLong("parent"))) {
                    result.add(values(row, fields));
                    next.add(row.getLong("id"));
                }
            }
            level = next;
        }
        return result;
    }

    private static Map<String, Object> values(DynamicObject row, String fields) {
        Map<String, Object> values = new HashMap<>(8);
        // Keys are the trimmed field names; parent stays out of the map unless fields names it.
        for (String field : fields.split(",")) {
            values.put(field.trim(), row.get(field.trim()));
        }
        return values;
    }

    public static DynamicObject queryDimensionByNumber(Long modelId, String fields, String dimNumber) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", dimNumber);
        return QueryServiceHelper.queryOne("epm_dimension", fields, filter.toArray());
    }
}
