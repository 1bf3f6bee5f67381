/*
 * Lists four range types, each pairing a string number with an integer index of 1, 20, 30 or 40,
 * and resolves a number back to its constant.
 */
package kd.epm.eb.common.enums;

import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public enum F7RangeTypeEnum {
    ALL("ALL", 1),

    MINI("MINI", 20),

    CUSTOMIZE("CUSTOMIZE", 30),

    DEFAULT("DEFAULT", 40),
    ;

    private String number;

    private int index;

    public String getNumber() {
        return number;
    }

    public int getIndex() {
        return index;
    }

    F7RangeTypeEnum(String number, int index){
        this.number = number;
        this.index = index;
    }

    public static F7RangeTypeEnum numberOf(@NotNull String number) {
        // Checks constants in declaration order and returns null when none matches; nothing in
        // this method enforces the NotNull annotation.
        for (F7RangeTypeEnum type : values()) {
            if (StringUtils.equals(type.getNumber(), number)) {
                return type;
            }
        }
        return null;
    }
}
