/*
 * Mutable view model for one row of the rule list page. It holds row state (enabled, read-only and
 * type) and context ids stored as Strings. It also holds the business model name, the rule's own
 * and selected dimensions, and the lists that feed the page: ranges, execute-range options with
 * the chosen value, formulas and selectable dimensions.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

import kd.epm.eb.common.pojo.OptionPojo;

/**
 * 规则列表行pojo
 */
public class RuleManageRowPojo {

    /**
     * 页面数据标识
     */
    private String idString;

    /**
     * 是否启用
     */
    private Boolean enableBoolean;

    /**
     * 是否只读
     */
    private Boolean readOnlyBoolean;

    /**
     * RuleManageRowPojoTypeEnum中的类型
     */
    private String typeString;

    /**
     * The model id is held as a String, not a Long, so callers convert it when they need a number.
     */
    private String modelIdLongString;

    /**
     * The business model id is also held as a String.
     */
    private String businessModelIdLongString;

    private String businessModelNameString;

    /**
     * 规则所属维度编码
     */
    private String dimensionNumberString;

    /**
     * 选中的维度编码
     */
    private String selectDimensionNumberString;

    /**
     * 取数范围
     */
    private List<RuleRangePojo> ruleRangePojoList;

    /**
     * 执行范围选项
     */
    private List<OptionPojo> executerangePojoList;

    /**
     * 执行范围
     */
    private String executerangeString;

    /**
     * 公式
     */
    private List<FormulaPojo> formulaPojoList;

    /**
     * 可选维度
     */
    private List<OptionPojo> dimensionOptionPojoList;

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    /**
     * A boxed Boolean. Testing it in a plain if unboxes it and throws on null, so unset rows need
     * a guard.
     */
    public Boolean getEnableBoolean() {
        return enableBoolean;
    }

    public void setEnableBoolean(Boolean enableBoolean) {
        this.enableBoolean = enableBoolean;
    }

    public Boolean getReadOnlyBoolean() {
        return readOnlyBoolean;
    }

    public void setReadOnlyBoolean(Boolean readOnlyBoolean) {
        this.readOnlyBoolean = readOnlyBoolean;
    }

    /**
     * Meant to hold a RuleManageRowPojoTypeEnum name such as BATCH. Being a String, it accepts any
     * text.
     */
    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getModelIdLongString() {
        return modelIdLongString;
    }

    public void setModelIdLongString(String modelIdLongString) {
        this.modelIdLongString = modelIdLongString;
    }

    public String getBusinessModelIdLongString() {
        return businessModelIdLongString;
    }

    public void setBusinessModelIdLongString(String businessModelIdLongString) {
        this.businessModelIdLongString = businessModelIdLongString;
    }

    public String getBusinessModelNameString() {
        return businessModelNameString;
    }

    public void setBusinessModelNameString(String businessModelNameString) {
        this.businessModelNameString = businessModelNameString;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public String getSelectDimensionNumberString() {
        return selectDimensionNumberString;
    }

    public void setSelectDimensionNumberString(String selectDimensionNumberString) {
        this.selectDimensionNumberString = selectDimensionNumberString;
    }

    /**
     * Lists are stored and returned by reference, so changing a returned list changes this row.
     */
    public List<RuleRangePojo> getRuleRangePojoList() {
        return ruleRangePojoList;
    }

    public void setRuleRangePojoList(List<RuleRangePojo> ruleRangePojoList) {
        this.ruleRangePojoList = ruleRangePojoList;
    }

    public List<OptionPojo> getExecuterangePojoList() {
        return executerangePojoList;
    }

    public void setExecuterangePojoList(List<OptionPojo> executerangePojoList) {
        this.executerangePojoList = executerangePojoList;
    }

    /**
     * The chosen execute-range value, kept apart from the option list that offers it.
     */
    public String getExecuterangeString() {
        return executerangeString;
    }

    public void setExecuterangeString(String executerangeString) {
        this.executerangeString = executerangeString;
    }

    public List<FormulaPojo> getFormulaPojoList() {
        return formulaPojoList;
    }

    public void setFormulaPojoList(List<FormulaPojo> formulaPojoList) {
        this.formulaPojoList = formulaPojoList;
    }

    /**
     * Selectable dimensions use the same label and value OptionPojo as the execute-range options.
     */
    public List<OptionPojo> getDimensionOptionPojoList() {
        return dimensionOptionPojoList;
    }

    public void setDimensionOptionPojoList(List<OptionPojo> dimensionOptionPojoList) {
        this.dimensionOptionPojoList = dimensionOptionPojoList;
    }
}
