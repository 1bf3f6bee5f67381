/*
 * Loads rule definitions from eb_bizruleset and turns each row into a RuleDto. Both list methods
 * query the table directly and share toRuleDtos. That method splits the formula into its left
 * target and right expression, finds the main dimension through the model cache and merges the
 * member ranges. Callers use the one shared instance from getInstance.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.lang3.StringUtils;

/**
 * 规则读取：eb_bizruleset 的 formula 为 "维度@成员 = 表达式"，leftrange 为其他维度的成员范围 JSON
 * {"维度": ["成员"]}，functions 为公式中函数的 JSON 列表
 */
public class RuleService {

    /**
     * Every column that toRuleDtos reads must be listed here.
     */
    private static final String FIELDS = "id,number,name,model,bizctrlrange,dataset,leaffeature,formula,leftrange,functions";

    private static final RuleService INSTANCE = new RuleService();

    public static RuleService getInstance() {
        return INSTANCE;
    }

    /**
     * 业务模型下启用的规则，按编码排序
     */
    public List<RuleDto> listRuleFromCache2(Long bizModelId) {
        QFilter filter = new QFilter("bizctrlrange", "=", bizModelId).and("status", "=", true);
        return toRuleDtos(QueryServiceHelper.query("eb_bizruleset", FIELDS, filter.toArray(), "number"));
    }

    /**
     * 按 id 读取规则，按 id 的顺序
     */
    public List<RuleDto> listRule(List<Long> ruleIds) {
        // One query is run per id, which keeps the caller's order; an unknown id adds nothing, and
        // a repeated id adds the rule twice.
        List<RuleDto> rules = new ArrayList<>(ruleIds.size());
        for (Long ruleId : ruleIds) {
            rules.addAll(toRuleDtos(QueryServiceHelper.query("eb_bizruleset", FIELDS, new QFilter("id", "=", ruleId).toArray())));
        }
        return rules;
    }

    private List<RuleDto> toRuleDtos(List<DynamicObject> rows) {
        List<RuleDto> rules = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            RuleDto rule = new RuleDto();
            rule.setId(row.getLong("id"));
            rule.setNumber(row.getString("number"));
            rule.setName(row.getString("name"));
            rule.setBizModelId(row.getLong("bizctrlrange"));
            rule.setDataSetId(row.getLong("dataset"));
            // An empty leaffeature keeps the RuleDto default of ALL.
            if (StringUtils.isNotEmpty(row.getString("leaffeature"))) {
                rule.setLeafFeature(LeafFeature.valueOf(row.getString("leaffeature")));
            }
            // The split is at the first = only, so "Account@A3 = Account@A1 + Account@A2 * 2"
            // gives left Account@A3 and expression Account@A1 + Account@A2 * 2. The stored formula
            // must contain =, and its left side must contain @.
            String[] formula = row.getString("formula").split("=", 2);
            rule.setLeft(formula[0].trim());
            rule.setExpression(formula[1].trim());
            String[] left = rule.getLeft().split("@", 2);
            rule.setMainDimensionId(ModelCacheContext.getOrCreate(row.getLong("model")).getDimension(left[0]).getId());
            if (StringUtils.isNotEmpty(row.getString("leftrange"))) {
                rule.getLeftMembers().putAll(JsonUtils.readValue(row.getString("leftrange"),
                        new TypeReference<Map<String, Set<String>>>() { }));
            }
            // This runs after the leftrange merge, so the main dimension's range is exactly the
            // left member: Account becomes {A3} even if leftrange listed other accounts.
            rule.getLeftMembers().put(left[0], new LinkedHashSet<>(List.of(left[1])));
            if (StringUtils.isNotEmpty(row.getString("functions"))) {
                rule.setFunctions(JsonUtils.readValue(row.getString("functions"), new TypeReference<List<RuleFunction>>() { }));
            }
            rules.add(rule);
        }
        return rules;
    }
}
