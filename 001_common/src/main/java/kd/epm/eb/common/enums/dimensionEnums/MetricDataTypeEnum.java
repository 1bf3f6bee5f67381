/*
 * Enumerates six metric data types, each returning a string index through getIndex, from "1" for
 * CURRENCY up to "6" for ENUM.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 度量成员的数据类型（度量成员的 datatype 字段值）
 */
public enum MetricDataTypeEnum {
    CURRENCY("1"),
    NONMONETARY("2"),
    RATE("3"),
    TEXT("4"),
    DATE("5"),
    ENUM("6"),
    ;

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
