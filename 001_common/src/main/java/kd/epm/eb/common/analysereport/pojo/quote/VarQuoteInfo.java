/*
 * Collects, for one model, the members and views referenced in each dimension, plus the referenced
 * dimension group ids and condition ids. The add methods create sets lazily and drop duplicates,
 * and the getters hand back the live collections.
 */
package kd.epm.eb.common.analysereport.pojo.quote;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 变量引用信息
 */
public class VarQuoteInfo {

    private final Long modelId;

    // <维度id, 成员id>
    private final Map<Long, Set<Long>> memberIds = new HashMap<>(16);

    // <维度id, 视图id>
    private final Map<Long, Set<Long>> viewIds = new HashMap<>(16);

    /**
     * A set, so a repeated id is stored once.
     */
    private final Set<Long> dimGroupIds = new HashSet<>(16);

    private final Set<Long> conditionIds = new HashSet<>(16);

    public VarQuoteInfo(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void addMemberId(Long dimId, Long memberId) {
        // The dimension's set is created on first use; adding the same member twice leaves a
        // single entry.
        memberIds.computeIfAbsent(dimId, k -> new HashSet<>(16)).add(memberId);
    }

    public void addViewId(Long dimId, Long viewId) {
        viewIds.computeIfAbsent(dimId, k -> new HashSet<>(16)).add(viewId);
    }

    public void addDimGroupId(Long dimGroupId) {
        dimGroupIds.add(dimGroupId);
    }

    public void addConditionId(Long conditionId) {
        conditionIds.add(conditionId);
    }

    /**
     * Returns the live map, so changes made by the caller show up here.
     */
    public Map<Long, Set<Long>> getMemberIds() {
        return memberIds;
    }

    public Map<Long, Set<Long>> getViewIds() {
        return viewIds;
    }

    public Set<Long> getDimGroupIds() {
        return dimGroupIds;
    }

    public Set<Long> getConditionIds() {
        return conditionIds;
    }
}
