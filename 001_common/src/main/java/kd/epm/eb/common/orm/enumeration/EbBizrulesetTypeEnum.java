package kd.epm.eb.common.orm.enumeration;

/**
 * eb_bizruleset的type字段枚举
 */
public enum EbBizrulesetTypeEnum {
    /**
     * No database string is attached, so only the constant itself identifies the type.
     */
    DEFAULT,//默认，固化的
    EDIT//自定义
}
