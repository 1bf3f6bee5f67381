/*
 * Holds the context passed to the batch rule list page, which is only the model ID and is null
 * until set.
 */
package kd.epm.eb.formplugin.rulebatch.pojo;

/**
 * 批量取数列表页面数据上下文实体
 */
public class RuleBatchListPageContextPojo {
    /**
     * 模型ID
     */
    private Long modelIdLong;

    public RuleBatchListPageContextPojo() {
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

}
