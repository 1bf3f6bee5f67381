/*
 * Carries the arguments for opening the rule editor: which rules, which model and business model,
 * how to open them, and an optional temporary preview model. Every field is a boxed or object
 * type, so each stays null until set and readers must treat null as absent. singleRuleIdLong is
 * the only method beyond plain accessors.
 */
package kd.epm.eb.common.rule.edit;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开规则编辑器的数据Pojo
 */
public class OpenRulePojo {

    private List<Long> ruleIdLongList;

    private Long modelIdLong;

    /**
     * 打开状态，编辑与查看，true-readonly
     */
    private Boolean readonlyBoolean;

    /**
     * 忽略检查结果
     */
    private Boolean ignoreCheckResultBoolean;

    /**
     * 打开规则编辑器是否是从新的EB表单上过来的，同一套规则编辑器
     * 如果从NewEB表单打开方案编辑器，则是TRUE；否则是FALSE NULL，跟线上规则兼容
     */
    private Boolean fromNewEbFormBoolean;

    /**
     * OpenRulePojoTypeEnum中的类型，打开规则的类型，新增、修改、复制、预览
     */
    private String typeString;

    private Long businessModelIdLong;

    /**
     * 临时的预览模型
     */
    private ModelPojo previewModelPojo;

    //region   快捷方法
    public void singleRuleIdLong(Long ruleIdLong) {
        // Creates the list lazily on first use with initial capacity 16, then appends. Duplicate
        // and null ids are kept as given, so adding 7 twice yields [7, 7].
        if (ruleIdLongList == null) {
            ruleIdLongList = new ArrayList<>(16);
        }
        // If the list came from setRuleIdLongList, this appends into the caller's own list, and an
        // unmodifiable list throws UnsupportedOperationException here.
        ruleIdLongList.add(ruleIdLong);
    }
    //endregion   快捷方法

    //region   get and set
    public List<Long> getRuleIdLongList() {
        return ruleIdLongList;
    }

    /**
     * Replaces the whole list, even with null, after which the next singleRuleIdLong call starts a
     * fresh list.
     */
    public void setRuleIdLongList(List<Long> ruleIdLongList) {
        this.ruleIdLongList = ruleIdLongList;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Boolean getReadonlyBoolean() {
        return readonlyBoolean;
    }

    public void setReadonlyBoolean(Boolean readonlyBoolean) {
        this.readonlyBoolean = readonlyBoolean;
    }

    public Boolean getIgnoreCheckResultBoolean() {
        return ignoreCheckResultBoolean;
    }

    public void setIgnoreCheckResultBoolean(Boolean ignoreCheckResultBoolean) {
        this.ignoreCheckResultBoolean = ignoreCheckResultBoolean;
    }

    public Boolean getFromNewEbFormBoolean() {
        return fromNewEbFormBoolean;
    }

    public void setFromNewEbFormBoolean(Boolean fromNewEbFormBoolean) {
        this.fromNewEbFormBoolean = fromNewEbFormBoolean;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    public ModelPojo getPreviewModelPojo() {
        return previewModelPojo;
    }

    public void setPreviewModelPojo(ModelPojo previewModelPojo) {
        this.previewModelPojo = previewModelPojo;
    }
    //endregion   get and set

}
