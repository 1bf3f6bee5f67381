/*
 * Explains one rule at one report cell. createReportShowBizRuleBo turns the left side and each
 * dimension@member reference in the rule expression into a member object. Each object's cell is
 * the current cell shifted on that one dimension, and its value is read from the cube. The
 * expression is rewritten with placeholder keys. The three boolean helpers decide whether a
 * shifted cell can be traced further by checking it against the left ranges of all cached rules of
 * the business model.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 单元格与规则的匹配，及规则在单元格上的展示对象
 */
public class ShowBizRuleUtils {

    /**
     * 公式成员的标识前缀，左边成员为 0，右边成员从 1 起
     */
    private static final String MEMBER_KEY_PRE = "formult`";

    /**
     * Matches references such as Account@A1. Group 1 is a dimension number of word characters;
     * group 2 is a member number that may also contain dots.
     */
    private static final Pattern MEMBER_REF = Pattern.compile("(\\w+)@([\\w.]+)");

    /**
     * 单元格的成员（按业务模型所用视图）都是明细成员；不在体系中的成员不算
     */
    public static boolean leafBoolean(Map<String, String> cell, IModelCacheHelper modelCache, Long bizModelId) {
        Map<String, Long> views = modelCache.getViewsByBusModel(bizModelId);
        for (Map.Entry<String, String> entry : cell.entrySet()) {
            // Members that are not found are skipped, so an empty cell, or one with only unknown
            // members, counts as leaf.
            Member member = modelCache.getMember(entry.getKey(), views.get(entry.getKey()), entry.getValue());
            if (member != null && !member.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 单元格含有体系中没有的（虚拟）成员
     */
    public static boolean containVirtualMemberBoolean(Map<String, String> cell, IModelCacheHelper modelCache) {
        // An empty cell has no virtual member.
        return cell.entrySet().stream().anyMatch(entry -> modelCache.getMember(entry.getKey(), entry.getValue()) == null);
    }

    /**
     * 单元格落在规则的左边范围内：规则限定的每个维度都含单元格的成员；仅明细的规则不算汇总单元格
     */
    public static boolean hasRelationBoolean(Map<String, String> cell, Map<String, Set<String>> leftMembers, boolean cellIsLeaf,
            LeafFeature leafFeature) {
        if (leafFeature == LeafFeature.LEAF && !cellIsLeaf) {
            return false;
        }
        // Dimensions the rule does not restrict are not checked, so a rule with no left members
        // matches any cell that passes the leaf test.
        return leftMembers.entrySet().stream().allMatch(entry -> entry.getValue().contains(cell.get(entry.getKey())));
    }

    /**
     * 规则在单元格上的展示：公式中每个成员所指的单元格及其在立方体中的值，右边成员有规则时可继续追溯
     */
    public static ReportShowBizRuleBo createReportShowBizRuleBo(long modelId, Long templateId, Map<String, String> cell,
            RuleDto ruleDto, AnalysisContext analysisContext) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<RuleDto> rules = RuleService.getInstance().listRuleFromCache2(ruleDto.getBizModelId());
        ReportShowBizRuleBo bo = new ReportShowBizRuleBo();
        bo.setId(ruleDto.getId());
        bo.setNumber(ruleDto.getNumber());
        bo.setName(ruleDto.getName());
        bo.setFunction(ruleDto.getFunctions());
        String leftKey = MEMBER_KEY_PRE + 0;
        bo.setLeftMember(createMemberBo(modelCache, leftKey, cell, ruleDto.getLeft(), ruleDto.getDataSetId()));
        // The formula starts as the left key followed by " = ", and each match is replaced in turn
        // by its key.
        StringBuffer formula = new StringBuffer(leftKey + " = ");
        Matcher matcher = MEMBER_REF.matcher(ruleDto.getExpression());
        while (matcher.find()) {
            // The index comes from how many right members were added before, so keys run 1, 2, 3.
            // For example, the expression Account@A1 + Account@A2 becomes formult`0 = formult`1 +
            // formult`2.
            String key = MEMBER_KEY_PRE + (bo.getRightMembers().size() + 1);
            ReportShowBizRuleMemberBo memberBo = createMemberBo(modelCache, key, cell, matcher.group(), ruleDto.getDataSetId());
            Map<String, String> memberCell = memberBo.getDimNumberToMemberNumber();
            boolean leaf = leafBoolean(memberCell, modelCache, ruleDto.getBizModelId());
            // Tracing back requires that every member of the shifted cell exists in the model and
            // that at least one cached rule's left range covers the cell.
            memberBo.setCanTraceBack(!containVirtualMemberBoolean(memberCell, modelCache) && rules.stream()
                    .anyMatch(rule -> hasRelationBoolean(memberCell, rule.getLeftMembers(), leaf, rule.getLeafFeature())));
            bo.getRightMembers().add(memberBo);
            matcher.appendReplacement(formula, key);
        }
        matcher.appendTail(formula);
        bo.setFormulaString(formula.toString());
        return bo;
    }

    /**
     * 公式成员 "维度@成员" 在单元格上所指的单元格
     */
    private static ReportShowBizRuleMemberBo createMemberBo(IModelCacheHelper modelCache, String key, Map<String, String> cell,
            String ref, Long dataSetId) {
        // Splits at the first '@' only. A reference without '@' has no second part, and indexing
        // it throws.
        String[] dimMember = ref.split("@", 2);
        Map<String, String> memberCell = new LinkedHashMap<>(cell);
        memberCell.put(dimMember[0], dimMember[1]);
        Member member = modelCache.getMember(dimMember[0], dimMember[1]);
        ReportShowBizRuleMemberBo memberBo = new ReportShowBizRuleMemberBo();
        memberBo.setMemberKey(key);
        // Shows number(name) for a known member, otherwise the raw member number from the
        // reference.
        memberBo.setShowName(member == null ? dimMember[1] : member.getNumber() + "(" + member.getName() + ")");
        memberBo.setDimNumberToMemberNumber(memberCell);
        memberBo.setDataSetId(dataSetId);
        Map<String, Set<String>> range = memberBo.getDimToMemMap();
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(),
                modelCache.getModelobj().getCubeNumber(), range, new ArrayList<>(memberCell.keySet()))) {
            // Only the first row read is used; with no row the value is null. try-with-resources
            // closes the reader.
            memberBo.setValue(reader.next() ? reader.getValue() : null);
        }
        return memberBo;
    }
}
