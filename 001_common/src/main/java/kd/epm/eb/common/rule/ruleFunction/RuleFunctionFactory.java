/*
 * Builds a RuleFunction from JSON text by handing the text and the RuleFunction class to
 * JsonUtils.readValue.
 */
package kd.epm.eb.common.rule.ruleFunction;

import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 规则函数的创建
 */
public class RuleFunctionFactory {

    public static RuleFunction fromJsonString(String json) {
        return JsonUtils.readValue(json, RuleFunction.class);
    }
}
