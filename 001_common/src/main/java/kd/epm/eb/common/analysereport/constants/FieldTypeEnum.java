/*
 * Field types for the function display layout, each mapped to a lower-case string stored as text.
 */
package kd.epm.eb.common.analysereport.constants;

/**
 * 函数显示布局的字段类型
 */
public enum FieldTypeEnum {
    DIMENSION("dimension"),
    DIMGROUP("dimgroup"),
    CONDITION("condition");

    private final String value;

    FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
