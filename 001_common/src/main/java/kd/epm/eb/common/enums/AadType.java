/*
 * Decompose adjustment record types stored as string codes; only ADJUST, coded "1", exists.
 */
package kd.epm.eb.common.enums;

/**
 * 分解调整记录类型
 */
public enum AadType {
    ADJUST("1"),
    ;

    private final String number;

    AadType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
