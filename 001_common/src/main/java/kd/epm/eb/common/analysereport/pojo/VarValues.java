/*
 * Holds the values computed for a template's variables, keyed by variable id: dimension group
 * results, formula results, judge condition results, function results and parameter values. Each
 * map is created at most once and then reused, so entries put into a returned map persist here.
 */
package kd.epm.eb.common.analysereport.pojo;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;

public class VarValues {
    // 变量维度组合取数结果<dimGroupId,{pageDim:{},segDim:{},POVId:}>
    private Map<Long, DimGroupResult> memberGroupVals;
    // 变量公式取数结果<variableId,{pageDim:{},segDim:{},POVId:}>
    private Map<Long, Object> formulaVals;
    // 变量判断条件取数结果
    private Map<Long, String> conditionVals;
    // 变量函数取数结果
    private Map<Long, FunctionResult> functionVals;
    // 维度参数取值
    private Map<Long, String> paramVals;

    public Map<Long, DimGroupResult> getMemberGroupVals() {
        // Creates the map only when the field is null; after setMemberGroupVals(null) the next
        // call creates a new empty map.
        if(memberGroupVals==null){
            this.memberGroupVals = new HashMap<>(16);
        }
        return memberGroupVals;
    }

    public void setMemberGroupVals(Map<Long, DimGroupResult> memberGroupVals) {
        this.memberGroupVals = memberGroupVals;
    }

    /**
     * Unlike the other getters, this one creates no map, so it returns null until setFormulaVals
     * has stored one and callers must check before use.
     */
    public Map<Long, Object> getFormulaVals() {
        return formulaVals;
    }

    public void setFormulaVals(Map<Long, Object> formulaVals) {
        this.formulaVals = formulaVals;
    }

    public Map<Long, String> getConditionVals() {
        if(conditionVals==null){
            this.conditionVals = new HashMap<>(16);
        }
        return conditionVals;
    }

    public void setConditionVals(Map<Long, String> conditionVals) {
        this.conditionVals = conditionVals;
    }

    public Map<Long, FunctionResult> getFunctionVals() {
        if(functionVals==null){
            this.functionVals = new HashMap<>(16);
        }
        return functionVals;
    }

    public void setFunctionVals(Map<Long, FunctionResult> functionVals) {
        this.functionVals = functionVals;
    }

    public Map<Long, String> getParamVals() {
        if(paramVals==null){
            this.paramVals = new HashMap<>(16);
        }
        return paramVals;
    }

    /**
     * Stores the caller's map itself, so the caller and this object share later changes to it.
     */
    public void setParamVals(Map<Long, String> paramVals) {
        this.paramVals = paramVals;
    }
}
