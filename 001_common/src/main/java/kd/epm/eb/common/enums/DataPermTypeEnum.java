/*
 * Member data permission types stored as "1" for read and "2" for write.
 */
package kd.epm.eb.common.enums;

/**
 * 成员数据权限类型；写权限包含读权限
 */
public enum DataPermTypeEnum {
    READ("1"),
    WRITE("2"),
    ;

    private final String index;

    DataPermTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
