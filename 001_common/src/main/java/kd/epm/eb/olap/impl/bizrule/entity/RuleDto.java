/*
 * Mutable bean for one rule as read by RuleService. It holds the rule's ids, the left target and
 * right expression of the formula, the main dimension id, the leaf feature, member ranges per
 * dimension and the functions used. Members that are never set keep their defaults: leaf feature
 * ALL, an empty ordered range map and an empty function list.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.LeafFeature;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * 规则：左边 "维度@成员"（主维度成员）= 右边表达式，作用于 leftMembers（各维度的成员范围，主维度为左边成员）
 */
public class RuleDto {

    private Long id;

    private String number;

    private String name;

    private Long bizModelId;

    private Long dataSetId;

    /**
     * Id of the dimension named before @ in left, found through the model cache.
     */
    private Long mainDimensionId;

    private String left;

    private String expression;

    /**
     * Stays ALL unless the stored leaffeature is non-empty.
     */
    private LeafFeature leafFeature = LeafFeature.ALL;

    /**
     * Keyed by dimension code. LinkedHashMap keeps insertion order, and replacing an existing key
     * keeps its first position, so a main dimension that leftrange also names stays where
     * leftrange put it.
     */
    private Map<String, Set<String>> leftMembers = new LinkedHashMap<>(8);

    private List<RuleFunction> functions = new ArrayList<>(1);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getMainDimensionId() {
        return mainDimensionId;
    }

    public void setMainDimensionId(Long mainDimensionId) {
        this.mainDimensionId = mainDimensionId;
    }

    /**
     * 左边，如 "Account@A3"
     */
    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    /**
     * 右边表达式，成员写作 "维度@成员"，如 "Account@A1 + Account@A2 * 2"
     */
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public void setLeafFeature(LeafFeature leafFeature) {
        this.leafFeature = leafFeature;
    }

    /**
     * Returns the live map, which RuleService fills in place.
     */
    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    public List<RuleFunction> getFunctions() {
        return functions;
    }

    public void setFunctions(List<RuleFunction> functions) {
        this.functions = functions;
    }
}
