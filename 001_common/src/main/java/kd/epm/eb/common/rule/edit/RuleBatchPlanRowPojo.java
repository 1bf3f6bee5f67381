/*
 * One scheme row, mapping each dimension key to the list of member numbers to fetch. The map is
 * kept as given.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;
import java.util.Map;

/**
 * 批量取数规则方案行：各维度取数的成员编码
 */
public class RuleBatchPlanRowPojo {

    private Map<String, List<String>> dimMemberNumberListMap;

    public Map<String, List<String>> getDimMemberNumberListMap() {
        return dimMemberNumberListMap;
    }

    public void setDimMemberNumberListMap(Map<String, List<String>> dimMemberNumberListMap) {
        this.dimMemberNumberListMap = dimMemberNumberListMap;
    }
}
