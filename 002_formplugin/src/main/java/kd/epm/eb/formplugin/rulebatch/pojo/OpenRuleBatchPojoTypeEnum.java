package kd.epm.eb.formplugin.rulebatch.pojo;

/**
 * 打开批量取数相关操作类型
 */
public enum OpenRuleBatchPojoTypeEnum{
    /**
     * 新增
     */
    NEW,

    /**
     * 复制
     */
    COPY,

    /**
     * 打开
     */
    OPEN;
}
