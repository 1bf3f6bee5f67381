/*
 * Holds the state of the batch rule page as a mutable bean: the model, the current dimension,
 * display type, execution range, left dataset and tab key, plus the previously selected dimension,
 * execution range and dataset, the released batch rule IDs and the selected row IDs. No field is
 * initialized, so every getter returns null until its setter runs, and the getters and setters do
 * no checks or conversions.
 */
package kd.epm.eb.formplugin.rulebatch.pojo;

import java.util.List;

/**
 * 批量取数页面数据上下文实体
 */
public class RuleBatchPageContextPojo {

    /**
     * 模型ID
     */
    private Long modelIdLong;

    /**
     * 维度编码
     */
    private String dimensionNumberString;

    /**
     * 原来选定的维度编码
     */
    private String oldDimensionNumberString;

    /**
     * 是否来自新版预算表单
     */
    private Boolean fromNewEbFormBoolean;

    /**
     * 展现维度类型
     */
    private String showTypeEnumNameString;

    /**
     * 执行范围
     */
    private String executerangeString;

    /**
     * 原来选中的执行范围
     */
    private String oldExecuterangeString;

    /**
     * 左侧数据集编码
     */
    private String leftdatasetNumberString;

    /**
     * 原来选中的左侧数据集编码
     */
    private String oldLeftdatasetNumberString;

    /**
     * 当前页签标识
     */
    private String tabKeyString;

    /**
     * 已发布的批量规则id
     */
    private List<Long> releaseRuleIdLongList;


    /**
     * 页面选中行ID列表
     */
    private List<String> selectRowIdStringList;

    /**
     * Leaves every field null, including both lists, so callers must set a list before iterating
     * or adding to it.
     */
    public RuleBatchPageContextPojo() {
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    /**
     * Stored apart from the current dimension number, and the two setters are independent; copying
     * the current value into the old one before changing it is up to the caller.
     */
    public String getOldDimensionNumberString() {
        return oldDimensionNumberString;
    }

    public void setOldDimensionNumberString(String oldDimensionNumberString) {
        this.oldDimensionNumberString = oldDimensionNumberString;
    }

    /**
     * Returns a boxed Boolean that may be null; unboxing it directly in a condition throws, while
     * Boolean.TRUE.equals treats null as false.
     */
    public Boolean getFromNewEbFormBoolean() {
        return fromNewEbFormBoolean;
    }

    public void setFromNewEbFormBoolean(Boolean fromNewEbFormBoolean) {
        this.fromNewEbFormBoolean = fromNewEbFormBoolean;
    }

    public String getShowTypeEnumNameString() {
        return showTypeEnumNameString;
    }

    public void setShowTypeEnumNameString(String showTypeEnumNameString) {
        this.showTypeEnumNameString = showTypeEnumNameString;
    }

    public String getExecuterangeString() {
        return executerangeString;
    }

    public void setExecuterangeString(String executerangeString) {
        this.executerangeString = executerangeString;
    }

    /**
     * Like the old dimension, the earlier execution range is kept independently of the current one
     * and only changes through its own setter.
     */
    public String getOldExecuterangeString() {
        return oldExecuterangeString;
    }

    public void setOldExecuterangeString(String oldExecuterangeString) {
        this.oldExecuterangeString = oldExecuterangeString;
    }

    public String getLeftdatasetNumberString() {
        return leftdatasetNumberString;
    }

    public void setLeftdatasetNumberString(String leftdatasetNumberString) {
        this.leftdatasetNumberString = leftdatasetNumberString;
    }

    /**
     * The earlier left dataset number follows the same rule: it is not updated when the current
     * dataset number is set.
     */
    public String getOldLeftdatasetNumberString() {
        return oldLeftdatasetNumberString;
    }

    public void setOldLeftdatasetNumberString(String oldLeftdatasetNumberString) {
        this.oldLeftdatasetNumberString = oldLeftdatasetNumberString;
    }

    public String getTabKeyString() {
        return tabKeyString;
    }

    public void setTabKeyString(String tabKeyString) {
        this.tabKeyString = tabKeyString;
    }

    /**
     * Returns the stored list itself, so changes made through the returned list show up in this
     * object.
     */
    public List<Long> getReleaseRuleIdLongList() {
        return releaseRuleIdLongList;
    }

    /**
     * Stores the given reference without copying, so the caller and this object share the same
     * list afterwards.
     */
    public void setReleaseRuleIdLongList(List<Long> releaseRuleIdLongList) {
        this.releaseRuleIdLongList = releaseRuleIdLongList;
    }

    public List<String> getSelectRowIdStringList() {
        return selectRowIdStringList;
    }

    /**
     * Row IDs are strings, unlike the released rule IDs, which are Longs.
     */
    public void setSelectRowIdStringList(List<String> selectRowIdStringList) {
        this.selectRowIdStringList = selectRowIdStringList;
    }
}
