/*
 * Formula node standing for one dimension group. It writes itself into the formula text as
 * "@dimGroup" followed by an id/name map. When evaluated, it looks up that group's precomputed
 * result by id. A text result is rejected with a business exception naming the group and its raw
 * value; a numeric result is returned rounded for calculation.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 维度组合
 */
public class DimGroupFormulaNode extends FormulaNode {

    /**
     * 维度组合id
     */
    private Long dimCombinationId;

    /**
     * 维度组合名称
     */
    private String dimCombinationName;

    public Long getDimCombinationId() {
        return dimCombinationId;
    }

    public void setDimCombinationId(Long dimCombinationId) {
        this.dimCombinationId = dimCombinationId;
    }

    public String getDimCombinationName() {
        return dimCombinationName;
    }

    public void setDimCombinationName(String dimCombinationName) {
        this.dimCombinationName = dimCombinationName;
    }


    @Override
    protected void addCurFormulaString(StringBuilder formulaString) {
        formulaString.append("@dimGroup");
        // 构建并添加引用的数据信息
        Map<String, String> dataMap = new HashMap<>(2);
        // The id must be set before the text is built, since toString is called on it; the map's
        // key order follows HashMap iteration, not insertion.
        dataMap.put("id",this.dimCombinationId.toString());
        dataMap.put("name",this.dimCombinationName);
        formulaString.append(dataMap.toString());
    }

    @Override
    public BigDecimal calculateCurNode(Map<Long, DimGroupResult> dimGroupValues, int calDigit) {
        // 从维度组合的结果中获取值；如果是文本则提示错误
        DimGroupResult dimGroupValue = dimGroupValues.get(this.getDimCombinationId());
        // The map must hold a result for this node's id, since the lookup result is used without a
        // null check; the type check comes first because text results carry no data format.
        if(!dimGroupValue.isNumberType()){
            throw new KDBizException(ResManager.loadResFormat("维度组合%1的数据类型错误：%2",
                    "DimGroupFormulaNode_0", "epm-eb-common", this.getDimCombinationName(),dimGroupValue.getRowResult()));
        }
        return dimGroupValue.getToCalculateResult();
    }
}
