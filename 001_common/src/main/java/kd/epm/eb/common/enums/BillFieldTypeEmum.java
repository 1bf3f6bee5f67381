/*
 * Bill field types stored as string codes; only REGSITFIELD, coded "1", is defined.
 */
package kd.epm.eb.common.enums;

/**
 * 单据字段类型（eb_bgcontrolbizreg.type）
 */
public enum BillFieldTypeEmum {
    REGSITFIELD("1"),
    ;

    private final String number;

    BillFieldTypeEmum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
