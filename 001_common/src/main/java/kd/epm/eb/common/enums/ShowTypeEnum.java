/*
 * Two member display modes with no stored code; only the constant names tell them apart.
 */
package kd.epm.eb.common.enums;

/**
 * 成员显示方式
 */
public enum ShowTypeEnum {
    NUMBER,
    NAME,
}
