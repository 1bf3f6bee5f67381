/*
 * Version copy record statuses; only EXECUTING, stored as "1", is defined.
 */
package kd.epm.eb.common.enums;

/**
 * 版本复制执行记录状态，index 为存储值（eb_versioncopyrecord.status）
 */
public enum CopyDataEnum {
    // 执行中
    EXECUTING("1"),
    ;

    private final String index;

    CopyDataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
