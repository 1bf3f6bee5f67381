/*
 * Holds an ordered list of conditions and reports which dimension-group ids they reference.
 * Conditions are appended through addCondition, and selectQuote walks them in insertion order. For
 * each condition it passes the non-empty left and right values to the quote collector.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.utils.IDUtils;

public class JudgeCondition implements Serializable,IConditionData {
    private static final long serialVersionUID = 1L;
    List<Condition> conditionList;

    public JudgeCondition(){
        conditionList = new ArrayList<>(16);
    }

    public void addCondition(Condition condition){
        conditionList.add(condition);
    }

    /**
     * Returns the backing list itself, so changes made through it change this condition.
     */
    public List<Condition> getConditionList() {
        return conditionList;
    }

    @Override
    public void selectQuote(VarQuoteInfo quoteInfo) {
        for(Condition condition:conditionList){
            // Left and right values are read as dimension-group ids; empty ones are skipped, so
            // one condition adds zero, one or two ids.
            if(IDUtils.isNotEmptyLong(condition.getLeftVal())) {
                quoteInfo.addDimGroupId(condition.getLeftVal());
            }
            if(IDUtils.isNotEmptyLong(condition.getRightVal())){
                quoteInfo.addDimGroupId(condition.getRightVal());
            }
        }
    }
}
