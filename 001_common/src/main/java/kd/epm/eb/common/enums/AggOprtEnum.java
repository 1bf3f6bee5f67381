/*
 * Aggregation operators keyed by sign character: "+" adds, "-" subtracts and "~" skips.
 */
package kd.epm.eb.common.enums;

/**
 * 成员汇总方式
 */
public enum AggOprtEnum {
    ADD("+"),
    SUBSTRACT("-"),
    SKIP("~"),
    ;

    private final String sign;

    AggOprtEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
