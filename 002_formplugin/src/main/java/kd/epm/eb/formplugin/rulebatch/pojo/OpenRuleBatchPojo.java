/*
 * Carries the parameters for opening a batch rule: the rule ID, the model ID and an operation type
 * string. All three are plain nullable fields with no defaults or checks.
 */
package kd.epm.eb.formplugin.rulebatch.pojo;

/**
 * 批量取数规则传参
 */
public class OpenRuleBatchPojo {
    /**
     * 批量取数规则ID
     */
    private Long ruleBatchIdLong;

    /**
     * 模型ID
     */
    private Long modelIdLong;

    /**
     * 操作类型
     */
    private String typeString;

    public Long getRuleBatchIdLong() {
        return ruleBatchIdLong;
    }

    public void setRuleBatchIdLong(Long ruleBatchIdLong) {
        this.ruleBatchIdLong = ruleBatchIdLong;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    /**
     * Holds a free string; the enum OpenRuleBatchPojoTypeEnum lists NEW, COPY and OPEN, but this
     * setter accepts any value.
     */
    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

}
