/*
 * Wraps one rule with its execution range. conditionList holds per-dimension member conditions and
 * descarteMap holds member counts, from which calcDesCartes gives the size of the range.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 方案中的一条规则及其执行范围（各维度的成员条件，没有条件的维度取整个维度）
 */
public class ExecuteVo {

    private RuleDto ruleDto;

    /**
     * An empty list means no dimension is restricted.
     */
    private List<FormulaCondition> conditionList = new ArrayList<>(8);

    /**
     * 各维度（主维度除外）的成员个数
     */
    private Map<String, Integer> descarteMap = new HashMap<>(8);

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public List<FormulaCondition> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<FormulaCondition> conditionList) {
        this.conditionList = conditionList;
    }

    public Map<String, Integer> getDescarteMap() {
        return descarteMap;
    }

    public void setDescarteMap(Map<String, Integer> descarteMap) {
        this.descarteMap = descarteMap;
    }

    public Long getRuleId() {
        // Both rule accessors require ruleDto to be set.
        return ruleDto.getId();
    }

    public Long ruleDataSetId() {
        return ruleDto.getDataSetId();
    }

    /**
     * 笛卡尔积：各维度成员个数之积，没有维度时为 0
     */
    public BigInteger calcDesCartes() {
        if (descarteMap.isEmpty()) {
            return BigInteger.ZERO;
        }
        // BigInteger avoids overflow. For example, counts 3, 4 and 5 give 60, and any zero count
        // gives 0.
        return descarteMap.values().stream().map(BigInteger::valueOf).reduce(BigInteger.ONE, BigInteger::multiply);
    }
}
