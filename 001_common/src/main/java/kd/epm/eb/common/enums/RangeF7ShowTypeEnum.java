/*
 * Display modes for the member dialog, each with a localized label and a string code "0" to "4" in
 * declaration order.
 */
package kd.epm.eb.common.enums;

/**
 * 成员选择界面的显示方式
 */
public enum RangeF7ShowTypeEnum {
    NUMNAME(new MultiLangEnumBridge("编码+名称", "RangeF7ShowTypeEnum_0", "epm-eb-common"), "0"),
    NUMBER(new MultiLangEnumBridge("编码", "RangeF7ShowTypeEnum_1", "epm-eb-common"), "1"),
    NAME(new MultiLangEnumBridge("名称", "RangeF7ShowTypeEnum_2", "epm-eb-common"), "2"),
    NUMSIMNAME(new MultiLangEnumBridge("编码+简称", "RangeF7ShowTypeEnum_3", "epm-eb-common"), "3"),
    SIMNAME(new MultiLangEnumBridge("简称", "RangeF7ShowTypeEnum_4", "epm-eb-common"), "4"),
    ;

    private final MultiLangEnumBridge name;

    private final String value;

    RangeF7ShowTypeEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The label resolves on each call through MultiLangEnumBridge; value is the stable code to
     * store or compare.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
