/*
 * Prepares and checks rule execution schemes. It copies F7 member conditions into the formula-side
 * condition type. It checks that a scheme has rules and that every rule is enabled, and reports
 * the result through Status. It also expands a dimension's member range into a set of leaf member
 * numbers. Each count method just returns the size of the set built by its companion method. Both
 * companions look up the dimension's view from the business model, and when leftMembers is
 * non-null they keep only the numbers it contains.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.utils.AnalyzeRangeUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecutePageDomain;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteVo;

/**
 * 规则执行方案：成员范围的展开与计数、执行前检查
 */
public class ExecuteRuleUtils {

    /**
     * 检查结果：不通过时 message 为原因
     */
    public static class Status {

        /**
         * Immutable; checkDomain builds a passing Status with a null message, so callers should
         * read the message only when isPass is false.
         */
        private final boolean pass;

        private final String message;

        public Status(boolean pass, String message) {
            this.pass = pass;
            this.message = message;
        }

        public boolean isPass() {
            return pass;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * 范围选择所用的成员条件（公式侧）
     */
    public static List<MemberCondition> rebuildConditonList(List<kd.epm.eb.common.f7.MemberCondition> memberList, String dimNumber) {
        // One output per input, in the same order; a null memberList throws on size().
        List<MemberCondition> conditions = new ArrayList<>(memberList.size());
        for (kd.epm.eb.common.f7.MemberCondition member : memberList) {
            MemberCondition condition = new MemberCondition();
            // Only these seven fields are carried over, field by field, into a new formula-side
            // condition.
            condition.setNumber(member.getNumber());
            condition.setName(member.getName());
            condition.setRange(member.getRange());
            condition.setProp(member.isProp());
            condition.setLongnumber(member.getLongnumber());
            condition.setId(member.getId());
            condition.setViewIdLong(member.getViewIdLong());
            conditions.add(condition);
        }
        return conditions;
    }

    /**
     * 方案要有规则，且规则都已启用
     */
    public static Status checkDomain(ExecutePageDomain domain) {
        if (domain.getExecuteVoList().isEmpty()) {
            return new Status(false, ResManager.loadKDString("方案中没有规则，请先添加规则。", "ExecuteRuleUtils_0", "epm-eb-formplugin"));
        }
        // Collects the rule id of every row in the scheme for a single query.
        List<Long> ruleIds = domain.getExecuteVoList().stream().map(ExecuteVo::getRuleId).collect(Collectors.toList());
        // A status of false marks a disabled rule. queryOne returns one row, so when several rules
        // are disabled the message names only one of them.
        QFilter filter = new QFilter("id", "in", ruleIds).and("status", "=", false);
        DynamicObject disabled = QueryServiceHelper.queryOne("eb_bizruleset", "number", filter.toArray());
        if (disabled != null) {
            return new Status(false, ResManager.loadResFormat("规则%1未启用。", "ExecuteRuleUtils_1", "epm-eb-formplugin",
                    disabled.getString("number")));
        }
        // Passing result carries a null message.
        return new Status(true, null);
    }

    public static String buildMemberConditionString(List<kd.epm.eb.common.f7.MemberCondition> memberConditions) {
        // Each condition's string form joined with commas; an empty list gives an empty string and
        // a null element becomes "null".
        return memberConditions.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * 条件范围内的明细成员个数，限于规则左边该维度的成员（leftMembers 为空时不限）
     */
    public static int calcConditionRange(IModelCacheHelper modelCache, MemberPropCache memberPropCache,
            Map<String, Map<String, Set<String>>> varValues, long bizModelId, Dimension dimension,
            List<kd.epm.eb.common.f7.MemberCondition> memberConditions, Set<String> leftMembers) {
        // Counts distinct member numbers, because the result is a Set.
        return conditionMembers(modelCache, memberPropCache, varValues, bizModelId, dimension, memberConditions, leftMembers).size();
    }

    public static Set<String> conditionMembers(IModelCacheHelper modelCache, MemberPropCache memberPropCache,
            Map<String, Map<String, Set<String>>> varValues, long bizModelId, Dimension dimension,
            List<kd.epm.eb.common.f7.MemberCondition> memberConditions, Set<String> leftMembers) {
        // The view is chosen by the business model and dimension pair, so the same condition can
        // expand differently under another model.
        Long viewId = modelCache.getViewByBusModelAndDimNumber(bizModelId, dimension.getNumber());
        Set<String> members = AnalyzeRangeUtils.analyzeMemberConditionToMember(dimension.getNumber(), viewId, memberConditions,
                modelCache, memberPropCache, varValues, null, true);
        // Null means no restriction, but an empty set removes everything. Example: range {A, B, C}
        // with leftMembers {B, D} keeps {B}, so the count is 1.
        if (leftMembers != null) {
            // retainAll changes the set returned by the analysis in place.
            members.retainAll(leftMembers);
        }
        return members;
    }

    /**
     * 整个维度（业务模型所用视图）的明细成员个数，限于规则左边该维度的成员（leftMembers 为空时不限）
     */
    public static int calcAllDetailMembers(IModelCacheHelper modelCache, long bizModelId, Dimension dimension, Set<String> leftMembers) {
        return allDetailMembers(modelCache, bizModelId, dimension, leftMembers).size();
    }

    public static Set<String> allDetailMembers(IModelCacheHelper modelCache, long bizModelId, Dimension dimension, Set<String> leftMembers) {
        Long viewId = modelCache.getViewByBusModelAndDimNumber(bizModelId, dimension.getNumber());
        // Keeps leaf members only and maps them to numbers; duplicate numbers collapse in the Set,
        // and a null leftMembers keeps every leaf.
        return modelCache.getMembers(viewId, dimension.getNumber()).stream().filter(Member::isLeaf).map(Member::getNumber)
                .filter(number -> leftMembers == null || leftMembers.contains(number)).collect(Collectors.toSet());
    }
}
