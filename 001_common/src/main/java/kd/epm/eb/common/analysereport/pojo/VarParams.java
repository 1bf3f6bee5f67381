/*
 * Collects the ids of the variables a template uses, grouped by kind, along with the owning model
 * id, the data model id and the page dimension members. Each collection getter creates an empty
 * HashSet or HashMap on first call when the field is null. Callers can therefore add to the
 * returned collection directly, and it stays stored here. copy builds a separate instance with new
 * collections.
 */
package kd.epm.eb.common.analysereport.pojo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * @Description: 模板中的变量参数
 */
public class VarParams {
    // 维度组合id
    private Set<Long> dimMemberGroupIds;
    // 判断条件id
    private Set<Long> conditionIds;
    // 维度参数id
    private Set<Long> paramIds;
    // 函数id
    private Set<Long> functionIds;
    // 查询模板所属分类的模型id
    private Long modelId;
    // 取数模型id
    private Long bizModelId;
    // 当前变量参数中的本页维度参数<dimNumber,mem> mem为number或longNumber
    private Map<String, String> pageDimMembers;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Set<Long> getDimMemberGroupIds() {
        // Runs again after setDimMemberGroupIds(null), so the next call creates a fresh empty set.
        if (this.dimMemberGroupIds == null) {
            this.dimMemberGroupIds = new HashSet<>(16);
        }
        return dimMemberGroupIds;
    }

    /**
     * Keeps the given set itself rather than a copy, so later changes made by the caller show
     * through this object.
     */
    public void setDimMemberGroupIds(Set<Long> dimMemberGroupIds) {
        this.dimMemberGroupIds = dimMemberGroupIds;
    }

    public Set<Long> getConditionIds() {
        if (this.conditionIds == null) {
            this.conditionIds = new HashSet<>(16);
        }
        return conditionIds;
    }

    public void setConditionIds(Set<Long> conditionIds) {
        this.conditionIds = conditionIds;
    }

    public Set<Long> getParamIds() {
        if (this.paramIds == null) {
            this.paramIds = new HashSet<>(16);
        }
        return paramIds;
    }

    public void setParamIds(Set<Long> paramIds) {
        this.paramIds = paramIds;
    }

    public Set<Long> getFunctionIds() {
        if (this.functionIds == null) {
            this.functionIds = new HashSet<>(16);
        }
        return functionIds;
    }

    public void setFunctionIds(Set<Long> functionIds) {
        this.functionIds = functionIds;
    }

    public Map<String, String> getPageDimMembers() {
        if (this.pageDimMembers == null) {
            this.pageDimMembers = new HashMap<>(16);
        }
        return pageDimMembers;
    }

    public void setPageDimMembers(Map<String, String> pageDimMembers) {
        this.pageDimMembers = pageDimMembers;
    }

    /* 复制 */
    public VarParams copy() {
        // Reads through the getters, so a null collection in the source becomes empty in both the
        // source and the copy. The sets and map are shallow copies whose entries are Long and
        // String values.
        VarParams varParams = new VarParams();
        varParams.setConditionIds(new HashSet<>(this.getConditionIds()));
        varParams.setParamIds(new HashSet<>(this.getParamIds()));
        varParams.setDimMemberGroupIds(new HashSet<>(this.getDimMemberGroupIds()));
        varParams.setPageDimMembers(new HashMap<>(this.getPageDimMembers()));
        varParams.setFunctionIds(new HashSet<>(this.getFunctionIds()));
        // bizModelId is not carried over, so getBizModelId on the copy returns null.
        varParams.setModelId(this.getModelId());
        return varParams;
    }

}
