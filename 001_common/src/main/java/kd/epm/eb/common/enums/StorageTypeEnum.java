/*
 * Member storage types identified by constant name alone.
 */
package kd.epm.eb.common.enums;

/**
 * 成员存储类型
 */
public enum StorageTypeEnum {
    STORAGE,
    DYNAMIC,
}
