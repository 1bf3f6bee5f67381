/*
 * Maps each member permission kind to its general data permission type. READ is the only constant.
 */
package kd.epm.eb.common.permission.enums;

import kd.epm.eb.common.enums.DataPermTypeEnum;

/**
 * 维度成员权限类型
 */
public enum DimMembPermType {
    READ(DataPermTypeEnum.READ),
    ;

    private final DataPermTypeEnum dataPermType;

    DimMembPermType(DataPermTypeEnum dataPermType) {
        this.dataPermType = dataPermType;
    }

    public DataPermTypeEnum getDataPermType() {
        return dataPermType;
    }
}
