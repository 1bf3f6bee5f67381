/*
 * Contract for a rule function, which supplies the key that formulas use to name it.
 */
package kd.epm.eb.common.rule.ruleFunction;

/**
 * 规则函数：公式里以函数标识出现
 */
public interface IRuleFunction {

    String getFunctionKey();
}
