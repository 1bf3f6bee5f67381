/*
 * Two categories for a selected row: Member has index "1" and Property has index "2", both read
 * through getIndex.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 范围选择中已选行的类别：维成员或自定义属性值
 */
public enum RangeF7PropertyCataEnum {
    Member("1"),
    Property("2"),
    ;

    private final String index;

    RangeF7PropertyCataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
