/*
 * Recognises function tokens by the function` prefix; null gives false.
 */
package kd.epm.eb.olap.impl.utils.rule;

/**
 * 规则函数辅助：公式中的函数标识以 "function`" 开头
 */
public class FunctionServiceHelper {

    public static final String FUNCTION_KEY_PRE = "function`";

    public static boolean isFunctionKey(String key) {
        return key != null && key.startsWith(FUNCTION_KEY_PRE);
    }
}
