/*
 * Reads one report scheme (eb_rptscheme) and maps each template in its templateentry rows to the
 * set of ids taken from fbasedataid of that row's entityrange entries. The map is built fresh on
 * every call and nothing is kept between calls.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 编报方案中模板可编报的组织范围（eb_rptscheme 分录 templateentry：template、entityrange）
 */
public class TemplateEntityPermHelper {

    /**
     * 模板 id -> 可编报的组织 id（含其下级）；没有设置范围的模板不在其中
     */
    public Map<Long, Set<Object>> getTemplateEntityRangeMap(Long schemeId) {
        Map<Long, Set<Object>> rangeMap = new HashMap<>(16);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "eb_rptscheme");
        for (DynamicObject row : scheme.getDynamicObjectCollection("templateentry")) {
            Set<Object> range = new HashSet<>(16);
            for (DynamicObject entity : row.getDynamicObjectCollection("entityrange")) {
                range.add(entity.getDynamicObject("fbasedataid").getLong("id"));
            }
            // A row with an empty entityrange adds no key. If two rows name the same template, the
            // later row's set replaces the earlier one.
            if (!range.isEmpty()) {
                rangeMap.put(row.getDynamicObject("template").getLong("id"), range);
            }
        }
        return rangeMap;
    }
}
