/*
 * Save checks keyed by a lowercase string, with a lookup from key to check type.
 */
package kd.epm.eb.common.enums;

/**
 * 保存校验类型，按声明顺序执行
 */
public enum SaveCheckTypeEnum {
    EMPTY_CHECK("emptycheck"),

    NUMBER_VALID("numbervalid"),

    NUMBER_REPEAT("numberrepeat"),
    ;

    private final String checkKey;

    SaveCheckTypeEnum(String checkKey) {
        this.checkKey = checkKey;
    }

    public String getCheckKey() {
        return checkKey;
    }

    public static SaveCheckTypeEnum getCheckTypeByKey(String checkKey) {
        // Exact match on the key: "numberrepeat" gives NUMBER_REPEAT, and an unknown or null key
        // gives null.
        for (SaveCheckTypeEnum type : values()) {
            if (type.checkKey.equals(checkKey)) {
                return type;
            }
        }
        return null;
    }
}
