/*
 * Lists the four kinds of template variable, each with a lookup number, a localized display name,
 * a metadata entity key and a page key. Callers map a stored number back to a constant with
 * getVariableTypeByNumber. They then translate the kind into member-type and quote-resource enums
 * with getRefMemberType and getRefQuoteResource. The setters change fields on the shared enum
 * constant, so every user of that constant in the same JVM sees the change.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

public enum VariableTypeEnum {
    /**
     * Parameter, Condition and Function use the same key for metadata and show page; only
     * Combination opens a page different from its metadata entity.
     */
    Parameter("v_parameter",getParamName(),"eb_dimensionparameter","eb_dimensionparameter"),
    Condition("v_condition",getCondName(),"eb_judgecondition","eb_judgecondition"),
    Combination("v_combination",getCombName(),"eb_dimcombinationentity","eb_dimcombination_new"),
    Function("v_function",getCondition(),"eb_analyzereportfuntion","eb_analyzereportfuntion"),
    ;

    private String number;
    private MultiLangEnumBridge name;
    private String metadata;
    private String showPage;

    VariableTypeEnum(String number, MultiLangEnumBridge name, String metadata, String showpage){
        this.number = number;
        this.name = name;
        this.metadata = metadata;
        this.showPage = showpage;
    }

    /**
     * Compares the argument with each constant's current number field, so a number changed through
     * setNumber is the one matched. For example, "v_condition" gives Condition and an unknown
     * number gives null. A null argument throws NullPointerException, because equals is called on
     * it.
     */
    public static VariableTypeEnum getVariableTypeByNumber(String number) {
        for (VariableTypeEnum value : VariableTypeEnum.values()) {
            if (number.equals(value.number)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Parameter has no case of its own and reaches the default branch, which yields
     * DIMENSIONPARAM; any constant added later without a case would map there too.
     */
    public MemberTypeEnum getRefMemberType(){
        MemberTypeEnum result;
        switch (this) {
            case Function:
                result = MemberTypeEnum.RPTFUNCTION;
                break;
            case Condition:
                result = MemberTypeEnum.JUDGECONDITION;
                break;
            case Combination:
                result = MemberTypeEnum.DIMGROUP;
                break;
            default:
                result = MemberTypeEnum.DIMENSIONPARAM;
        }
        return result;
    }

    /**
     * Uses the same shape as getRefMemberType: Parameter falls to the default branch and gets
     * DIMENSIONPARAM.
     */
    public MemberQuoteResourceEnum getRefQuoteResource() {
        MemberQuoteResourceEnum result;
        switch (this) {
            case Function:
                result = MemberQuoteResourceEnum.RptFunction;
                break;
            case Condition:
                result = MemberQuoteResourceEnum.JudgeCondition;
                break;
            case Combination:
                result = MemberQuoteResourceEnum.DimGroup;
                break;
            default:
                result = MemberQuoteResourceEnum.DIMENSIONPARAM;
        }
        return result;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Replaces the localized bridge with a new one built from the given text, with an empty
     * resource key and project.
     */
    public void setName(String name) {
        this.name = new MultiLangEnumBridge(name,"","");
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getShowPage() {
        return showPage;
    }

    public void setShowPage(String showPage) {
        this.showPage = showPage;
    }



    /**
     * These helpers run while the enum constants are built, and each call returns a new bridge.
     */
    private static MultiLangEnumBridge getCondName(){
        return new MultiLangEnumBridge("判断条件", "VariableTypeEnum_2", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCombName(){
        return new MultiLangEnumBridge("维度组合", "VariableTypeEnum_1", "epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getCondition(){
        return new MultiLangEnumBridge("函数变量", "VariableTypeEnum_3", "epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getParamName(){
        return new MultiLangEnumBridge("维度参数", "VariableTypeEnum_0", "epm-eb-formplugin");
    }

}
