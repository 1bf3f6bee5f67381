/*
 * Gives the string index for each member source through getIndex: PRESET is "1" and ANALYZE_VIEW
 * is "3".
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 成员来源，对应成员的 membersource
 */
public enum MemberSourceEnum {
    PRESET("1"),

    ANALYZE_VIEW("3"),
    ;

    private final String index;

    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
