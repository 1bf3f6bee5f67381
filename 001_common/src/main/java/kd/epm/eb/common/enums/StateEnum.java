/*
 * Data states; only USING, stored as "1", is defined.
 */
package kd.epm.eb.common.enums;

/**
 * 数据状态
 */
public enum StateEnum {
    USING("1"),
    ;

    private final String code;

    StateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
