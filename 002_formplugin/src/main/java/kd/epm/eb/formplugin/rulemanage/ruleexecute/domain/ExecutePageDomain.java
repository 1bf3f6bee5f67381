/*
 * Holds the state of the execution-case page: model, business model, the current case and its
 * ordered list of rules with their ranges. The list starts empty, and lookups go by rule id.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 规则执行方案页面的数据：体系、业务模型、当前方案及其规则
 */
public class ExecutePageDomain {

    private Long modelId;

    private long bizModelId;

    private ExecuteCase executeCase;

    /**
     * List order is the order in which saveCase stores entries and executeForForm runs rules.
     */
    private List<ExecuteVo> executeVoList = new ArrayList<>(16);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public ExecuteCase getExecuteCase() {
        return executeCase;
    }

    public void setExecuteCase(ExecuteCase executeCase) {
        this.executeCase = executeCase;
    }

    public List<ExecuteVo> getExecuteVoList() {
        return executeVoList;
    }

    public void setExecuteVoList(List<ExecuteVo> executeVoList) {
        this.executeVoList = executeVoList;
    }

    /**
     * 方案中该规则的执行范围，没有时为 null
     */
    public ExecuteVo getExecuteVo(long ruleId) {
        // If a rule appears more than once, the first match is returned.
        return executeVoList.stream().filter(vo -> vo.getRuleId() == ruleId).findFirst().orElse(null);
    }

    public void removeExecuteVo(ExecuteVo executeVo) {
        // Removes every entry with the same rule id, not only the given object.
        executeVoList.removeIf(vo -> vo.getRuleId().equals(executeVo.getRuleId()));
    }
}
