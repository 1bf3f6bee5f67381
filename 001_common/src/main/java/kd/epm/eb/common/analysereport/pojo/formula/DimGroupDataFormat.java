/*
 * Immutable format for a dimension group's values: number or percentage, decimal digits, and a
 * unit given as a power of ten.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;

/**
 * 维度组合数据格式
 */
public class DimGroupDataFormat {

    private final DataFormatTypeEnum dataFormat;

    // 小数位数
    private final int digit;

    // 单位，10的次方
    private final int unit;

    /**
     * Values are stored exactly as given, with no range check. Example: a unit of 4 means ten to
     * the fourth.
     */
    public DimGroupDataFormat(DataFormatTypeEnum dataFormat, int digit, int unit) {
        this.dataFormat = dataFormat;
        this.digit = digit;
        this.unit = unit;
    }

    public DataFormatTypeEnum getDataFormat() {
        return dataFormat;
    }

    public int getDigit() {
        return digit;
    }

    public int getUnit() {
        return unit;
    }

    @Override
    public String toString() {
        // Text form that lists all three fields, for logs.
        return "DimGroupDataFormat{" +
                "dataFormat=" + dataFormat +
                ", digit=" + digit +
                ", unit=" + unit +
                '}';
    }
}
