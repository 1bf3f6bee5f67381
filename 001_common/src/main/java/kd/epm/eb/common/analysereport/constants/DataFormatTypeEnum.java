package kd.epm.eb.common.analysereport.constants;

/**
 * 维度组合的数据格式
 */
public enum DataFormatTypeEnum {
    // 数值
    NUMBER,
    // 百分比
    RATE
}
