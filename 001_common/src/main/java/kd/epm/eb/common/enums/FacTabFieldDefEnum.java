/*
 * Fact table column names; FIELD_MONEY maps to the column FMONEY.
 */
package kd.epm.eb.common.enums;

/**
 * 事实表字段
 */
public enum FacTabFieldDefEnum {
    FIELD_MONEY("FMONEY"),
    ;

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
