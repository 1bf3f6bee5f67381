/*
 * Mutable rule function holding a key, a display name and a map from parameter name to value. The
 * map starts empty with capacity 8. setAllValues replaces it outright, so a null argument leaves
 * it null.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * 规则函数：函数标识、函数名与参数值；参数 childIsFun 表示 dimmember、dimmemberrange 中是子函数的 JSON
 */
public class RuleFunction implements IRuleFunction {

    private String functionKey;

    private String functionName;

    private Map<String, Object> allValues = new HashMap<>(8);

    @Override
    public String getFunctionKey() {
        return functionKey;
    }

    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public Map<String, Object> getAllValues() {
        return allValues;
    }

    public void setAllValues(Map<String, Object> allValues) {
        this.allValues = allValues;
    }
}
