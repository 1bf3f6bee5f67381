/*
 * Check trigger events with string codes "0" to "3" and a lookup from stored code to event.
 */
package kd.epm.eb.common.enums;

/**
 * 勾稽校验的触发事件，number为存储值（executetype）
 */
public enum TriggerEventEnum {
    MANUAL("0"),
    SAVE("1"),
    COMMIT("2"),
    CHECK_IN_LIST("3");

    private final String number;

    TriggerEventEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static TriggerEventEnum getTriggerEventEnum(String number) {
        // "2" gives COMMIT; an unknown or null code gives null, as String.equals(null) is false.
        for (TriggerEventEnum e : TriggerEventEnum.values()) {
            if (e.getNumber().equals(number)) {
                return e;
            }
        }
        return null;
    }
}
