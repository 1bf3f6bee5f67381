/*
 * Version copy scheme types; only DATA_VALIDATION, stored as "2", is defined.
 */
package kd.epm.eb.common.enums;

/**
 * 版本复制方案类型，value 为存储值（eb_versioncopyscheme.schemetype）
 */
public enum SchemeTypeEnum {
    // 数据校验
    DATA_VALIDATION("2"),
    ;

    private final String value;

    SchemeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
