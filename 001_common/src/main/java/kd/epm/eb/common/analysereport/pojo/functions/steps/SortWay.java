/*
 * Sort step naming the sort way, the dimension group to sort by, and an optional condition tied to
 * that way. selectQuote first adds the sort-by id as a dimension-group reference when it is set.
 * It then lets the condition add the dimension-group ids it references.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonTypeName;

import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.utils.IDUtils;

@JsonTypeName("SortWay")
public class SortWay extends FunctionStepData {
    private static final long serialVersionUID = 8630017446318042793L;

    /**
     * 排序方式
     */
    private String sortWay;

    /**
     * 排序依据
     */
    private Long sortAccord;

    /**
     * 对应排序方式的判断条件
     */
    private JudgeCondition sortJudgeCondition;

    public String getSortWay() {
        return sortWay;
    }

    public void setSortWay(String sortWay) {
        this.sortWay = sortWay;
    }

    public Long getSortAccord() {
        return sortAccord;
    }

    public void setSortAccord(Long sortAccord) {
        this.sortAccord = sortAccord;
    }

    public JudgeCondition getSortCondition() {
        return sortJudgeCondition;
    }

    public void setSortCondition(JudgeCondition sortJudgeCondition) {
        this.sortJudgeCondition = sortJudgeCondition;
    }

    @Override
    @JSONField(serialize = false, deserialize = false)
    public FunctionStepEnum getStepType() {
        return FunctionStepEnum.SORTWAY;
    }

    @Override
    public void selectQuote(VarQuoteInfo quoteInfo) {
        // sortAccord is treated as a dimension-group id; null or empty values, as judged by
        // IDUtils, are not recorded.
        if(IDUtils.isNotEmptyLong(sortAccord)){
            quoteInfo.addDimGroupId(sortAccord);
        }

        // The condition is optional, so it is only consulted when present; it adds its own
        // non-empty left and right values.
        if(sortJudgeCondition != null){
            sortJudgeCondition.selectQuote(quoteInfo);
        }
    }
}
