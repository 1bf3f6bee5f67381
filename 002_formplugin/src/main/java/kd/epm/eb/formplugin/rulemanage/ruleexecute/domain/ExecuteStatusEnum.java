/*
 * Maps each execution state to the string code stored in the record. The WAITING and RUNNING codes
 * mark a case as busy.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

/**
 * 执行记录（eb_executecaserecord）的状态 executestatus
 */
public enum ExecuteStatusEnum {
    WAITING("0"),

    RUNNING("1"),

    SUCCESS("2"),

    FAIL("3"),
    ;

    private final String index;

    ExecuteStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
