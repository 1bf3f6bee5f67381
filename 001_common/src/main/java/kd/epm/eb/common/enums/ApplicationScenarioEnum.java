/*
 * Application scenarios whose stored number equals the constant name; only YEARBUDGET exists.
 */
package kd.epm.eb.common.enums;

/**
 * 应用场景
 */
public enum ApplicationScenarioEnum {
    YEARBUDGET("YEARBUDGET"),
    ;

    private final String number;

    ApplicationScenarioEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
