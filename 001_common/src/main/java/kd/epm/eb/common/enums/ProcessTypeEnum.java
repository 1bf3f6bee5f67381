/*
 * Process types with an int index 1 to 3 and a number equal to the constant name.
 */
package kd.epm.eb.common.enums;

/**
 * 流程的类型：报表（编报方案）、任务（任务列表）或规则（规则变量赋值）
 */
public enum ProcessTypeEnum {
    REPORT(1, "REPORT"),
    TASK(2, "TASK"),
    RULE(3, "RULE"),
    ;

    private final int index;

    private final String number;

    ProcessTypeEnum(int index, String number) {
        this.index = index;
        this.number = number;
    }

    /**
     * Unlike the string codes of most enums in this package, this index is an int.
     */
    public int getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }
}
