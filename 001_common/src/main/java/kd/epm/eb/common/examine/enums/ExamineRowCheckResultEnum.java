/*
 * A per-row outcome with just two constants, Pass and NoPass, and no index field.
 */
package kd.epm.eb.common.examine.enums;

/**
 * 勾稽校验行的结果
 */
public enum ExamineRowCheckResultEnum {
    Pass,
    NoPass
}
