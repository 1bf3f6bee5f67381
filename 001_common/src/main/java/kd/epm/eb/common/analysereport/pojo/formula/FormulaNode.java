package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 公式节点
 */
public abstract class FormulaNode {

    /**
     * 添加当前节点的公式文本
     */
    protected abstract void addCurFormulaString(StringBuilder formulaString);

    /**
     * 计算当前节点的值
     */
    public abstract BigDecimal calculateCurNode(Map<Long, DimGroupResult> dimGroupValues, int calDigit);
}
