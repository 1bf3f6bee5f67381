/*
 * Ways to show a member (number, name, or both), keyed by the codes "1" to "3".
 */
package kd.epm.eb.common.applybill;

/**
 * 成员显示方式
 */
public enum MemberShowType {
    NUMBER("1"),
    NAME("2"),
    NUMBER_NAME("3"),
    ;

    private final String value;

    MemberShowType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * An unknown code or null gives null; equals is called on the constant's own value, so a null
     * argument raises no error.
     */
    public static MemberShowType getEnumByValue(String value) {
        for (MemberShowType showType : values()) {
            if (showType.value.equals(value)) {
                return showType;
            }
        }
        return null;
    }
}
