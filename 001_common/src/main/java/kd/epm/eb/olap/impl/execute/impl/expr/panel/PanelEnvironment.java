/*
 * Holds what rendering an expression tree needs: the rule key, member and function lookups by
 * token, and a counter for text pieces. The counter is never reset, so reusing an instance carries
 * on the numbering.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;

/**
 * 公式面板的环境：规则编码（文字片段标识的前缀）、公式成员与函数（按标识）
 */
public class PanelEnvironment {

    private IModelCacheHelper modelCache;

    private String ruleKey;

    private Map<String, ReportShowBizRuleMemberBo> ruleMemberMap;

    private Map<String, RuleFunction> functionMap;

    /**
     * 文字片段的序号，使片段标识在公式内唯一
     */
    private int textIndex;

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public void setRuleKey(String ruleKey) {
        this.ruleKey = ruleKey;
    }

    public Map<String, ReportShowBizRuleMemberBo> getRuleMemberMap() {
        return ruleMemberMap;
    }

    public void setRuleMemberMap(Map<String, ReportShowBizRuleMemberBo> ruleMemberMap) {
        this.ruleMemberMap = ruleMemberMap;
    }

    public Map<String, RuleFunction> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, RuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    /**
     * Text pieces take keys from the rule key plus a rising counter: with rule key R1 the first is
     * R1_part0 and the next R1_part1, and a null rule key gives null_part0.
     */
    public ExprPanel text(String text) {
        return new ExprPanel(ExprPanelType.Text, ruleKey + "_part" + textIndex++, text, null, false);
    }
}
