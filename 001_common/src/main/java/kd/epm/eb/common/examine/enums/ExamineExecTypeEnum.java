/*
 * Two constants with no value of their own: Commit has ordinal 0 and CheckInList has ordinal 1.
 */
package kd.epm.eb.common.examine.enums;

/**
 * 勾稽检查的执行方式：提交时检查，或列表中只检查不提交
 */
public enum ExamineExecTypeEnum {
    Commit,
    CheckInList
}
