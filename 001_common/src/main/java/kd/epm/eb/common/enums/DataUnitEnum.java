/*
 * Money units with a localized name, a stable code and a power of ten, plus a lookup from code to
 * that power as text.
 */
package kd.epm.eb.common.enums;

/**
 * 数据单位；index 为 10 的幂次，即换算的除数为 10^index
 */
public enum DataUnitEnum {
    /**
     * For example, 12,345,000 yuan shown in TENTHOUSAND (index 4) is 12,345,000 / 10^4 = 1,234.5.
     */
    YUAN(new MultiLangEnumBridge("元", "DataUnitEnum_0", "epm-eb-common"), "YUAN", 0),
    THOUSAND(new MultiLangEnumBridge("千元", "DataUnitEnum_1", "epm-eb-common"), "THOUSAND", 3),
    TENTHOUSAND(new MultiLangEnumBridge("万元", "DataUnitEnum_2", "epm-eb-common"), "TENTHOUSAND", 4),
    MILLIONS(new MultiLangEnumBridge("百万元", "DataUnitEnum_3", "epm-eb-common"), "MILLIONS", 6),
    BILLIONS(new MultiLangEnumBridge("亿元", "DataUnitEnum_4", "epm-eb-common"), "BILLIONS", 8),
    ;

    private final MultiLangEnumBridge name;

    private final String number;

    private final int index;

    DataUnitEnum(MultiLangEnumBridge name, String number, int index) {
        this.name = name;
        this.number = number;
        this.index = index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    public int getIndex() {
        return index;
    }

    /**
     * 编码对应的 index 文本，编码不识别时为 null
     */
    public static String getIndexByNumber(String number) {
        // Case-sensitive match on the code: "MILLIONS" gives "6", while "millions" or null give
        // null.
        for (DataUnitEnum unit : values()) {
            if (unit.number.equals(number)) {
                return String.valueOf(unit.index);
            }
        }
        return null;
    }
}
