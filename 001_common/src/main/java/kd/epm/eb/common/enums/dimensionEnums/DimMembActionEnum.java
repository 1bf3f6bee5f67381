/*
 * Maps each member action to its button identifier, read through getNumber: ADDCHILD gives
 * "addchild" and CUT gives "cut".
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 维度成员操作，number 为操作按钮标识
 */
public enum DimMembActionEnum {
    ADDCHILD("addchild"),

    CUT("cut"),
    ;

    private final String number;

    DimMembActionEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
