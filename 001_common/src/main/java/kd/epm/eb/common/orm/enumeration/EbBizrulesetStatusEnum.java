/*
 * Each constant carries the code stored in the eb_bizruleset status column, which
 * getDbStatusString returns.
 */
package kd.epm.eb.common.orm.enumeration;

/**
 * eb_bizruleset的status字段枚举
 */
public enum EbBizrulesetStatusEnum {
    NOT_ENABLE("0"),//未启用
    ENABLE("1");//启用

    private String dbStatusString = null;

    EbBizrulesetStatusEnum(String dbStatusString){
        this.dbStatusString = dbStatusString;
    }

    public String getDbStatusString() {
        return dbStatusString;
    }
}
