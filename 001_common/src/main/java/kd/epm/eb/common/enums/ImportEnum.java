/*
 * Import modes stored as "1" for add only and "2" for add and update.
 */
package kd.epm.eb.common.enums;

/**
 * 引入方式：新增，或新增并更新
 */
public enum ImportEnum {
    IMPORTTYPE_ADD("1"),
    IMPORTTYPE_ADDANDUPADTA("2"),
    ;

    private final String index;

    ImportEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
