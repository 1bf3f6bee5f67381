/*
 * Builds values the rule editor front end needs. One is the Money member of the metric dimension
 * as a range-member pojo, resolved through the model cache in the view the business model uses.
 * The other is the list of execute-range options in reverse order for aggregate members.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.OptionPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

/**
 * 规则编辑器前端交互工具类
 */
public class RuleJsUtils {

    /**
     * 度量维度的金额成员编码
     */
    public static final String METRIC_MONEY = "Money";

    /**
     * 业务模型所用度量视图中的金额成员（仅成员本身），没有时为null
     */
    public static RuleRangMemberPojo getMetricMonkeyRuleRangMemberPojo(IModelCacheHelper modelCacheHelper, Long businessModelIdLong) {
        String metricNumber = SysDimensionEnum.Metric.getNumber();
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(businessModelIdLong, metricNumber);
        // Only the first returned member is used.
        List<Member> memberList = modelCacheHelper.getMember(metricNumber, viewId, METRIC_MONEY, RangeEnum.ONLY.getIndex());
        if (memberList.isEmpty()) {
            return null;
        }
        Member member = memberList.get(0);
        RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
        ruleRangMemberPojo.setIdString(member.getId().toString());
        ruleRangMemberPojo.setNumberString(member.getNumber());
        ruleRangMemberPojo.setNameString(member.getName());
        // The scope is the metric dimension number, then '#', then the member number.
        ruleRangMemberPojo.setScopeString(metricNumber + "#" + member.getNumber());
        ruleRangMemberPojo.setRangEnumNumberString(String.valueOf(RangeEnum.ONLY.getIndex()));
        ruleRangMemberPojo.setRangEnumNameString(RangeEnum.ONLY.getName());
        // hasAgg and leaf are always opposite, so a non-leaf Money member is marked as
        // aggregating.
        ruleRangMemberPojo.setHasAggBoolean(!member.isLeaf());
        ruleRangMemberPojo.setLeafBoolean(member.isLeaf());
        // A null view id stays null rather than becoming the text "null".
        ruleRangMemberPojo.setViewIdString(viewId == null ? null : viewId.toString());
        return ruleRangMemberPojo;
    }

    /**
     * 汇总成员的执行范围选项：默认执行到所有成员
     */
    public static List<OptionPojo> getAggExecuterangePojoList() {
        List<OptionPojo> optionPojoList = RuleUtils.getExecuterangePojoList();
        // reverse works in place on the list returned by RuleUtils, so its last option comes first
        // here.
        Collections.reverse(optionPojoList);
        return optionPojoList;
    }
}
