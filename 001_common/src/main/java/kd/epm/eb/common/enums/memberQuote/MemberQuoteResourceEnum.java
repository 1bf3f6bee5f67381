/*
 * Enumerates the kinds of resources that can reference dimension members, giving each a localized
 * label, a string number, a unique integer type code and the entity it maps to. Callers usually
 * hold a stored type code and turn it back into a constant through getEnum, which yields null for
 * an unknown code, or getEnumByIndex, which throws. The static block checks at class load that no
 * two constants share a type code, so adding a constant with a code already in use stops the class
 * from loading.
 */
package kd.epm.eb.common.enums.memberQuote;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.SysDimensionEnum;

public enum MemberQuoteResourceEnum {

    /**
     * Each constant passes a label bridge (default text, resource key, resource project), then
     * number, type code and entity number, in the order the constructor expects.
     */
    Template(new MultiLangEnumBridge("\u6a21\u677f",
            "MemberQuoteResourceEnum_0","epm-eb-common"),"Template", 1, "eb_templateentity"),
    BizRule(new MultiLangEnumBridge("\u4e1a\u52a1\u89c4\u5219",
            "MemberQuoteResourceEnum_1","epm-eb-common"),"BizRule", 2, "eb_bizruleset"),
    /**
     * Shares its label key and entity with BizRule; only the number and type code 46 tell the two
     * apart, so type codes, not entity numbers, identify a constant.
     */
    BizRuleList(new MultiLangEnumBridge("\u4e1a\u52a1\u89c4\u5219",
            "MemberQuoteResourceEnum_1","epm-eb-common"),"BizRuleList", 46, "eb_bizruleset"),
    Examine(new MultiLangEnumBridge("\u52fe\u7a3d\u5173\u7cfb",
            "MemberQuoteResourceEnum_2","epm-eb-common"), "Examine", 3, "eb_examine"),
    OffsetRule(new MultiLangEnumBridge("\u62b5\u9500\u89c4\u5219",
            "MemberQuoteResourceEnum_4","epm-eb-common"), "OffsetRule", 4, "eb_offsetrule"),
    TaskRelease(new MultiLangEnumBridge("\u4efb\u52a1\u4e0b\u8fbe",
            "MemberQuoteResourceEnum_5","epm-eb-common"), "TaskRelease", 5, "eb_taskdispatchsave"),
    TaskList(new MultiLangEnumBridge("\u4efb\u52a1\u5217\u8868",
            "MemberQuoteResourceEnum_16","epm-eb-common"), "TaskList", 16, "eb_tasklist"),
    Task(new MultiLangEnumBridge("\u4efb\u52a1",
            "MemberQuoteResourceEnum_6","epm-eb-common"), "Task", 6, "eb_task"),
    RollBudget(new MultiLangEnumBridge("\u6eda\u52a8\u9884\u7b97",
            "MemberQuoteResourceEnum_7","epm-eb-common"), "RollBudget", 7, "eb_rollinitrecord"),
    RollInit(new MultiLangEnumBridge("\u6eda\u52a8\u9884\u7b97\u521d\u59cb\u5316",
            "MemberQuoteResourceEnum_8","epm-eb-common"), "RollInit", 8, "eb_rollconfig"),
    Var(new MultiLangEnumBridge("\u53d8\u91cf",
            "MemberQuoteResourceEnum_9","epm-eb-common"),"Var", 9, "eb_periodvariable"),

    /**
     * Type codes are neither contiguous nor in declaration order; this one is 50 while its
     * neighbours are 9 and 10, and both lookups search by value, so gaps do no harm.
     */
    VarDimension(new MultiLangEnumBridge("\u53d8\u91cf\u7ef4\u5ea6",
            "MemberQuoteResourceEnum_50","epm-eb-common"),"VarDimension", 50, "eb_dimensionvariable"),

    Convert(new MultiLangEnumBridge("\u5e01\u522b\u6298\u7b97",
            "MemberQuoteResourceEnum_10","epm-eb-common"), "Convert", 10, "eb_currencyconvertschem"),
    Scheme(new MultiLangEnumBridge("\u7f16\u5236\u65b9\u6848",
            "MemberQuoteResourceEnum_11","epm-eb-common"), "Scheme", 11, "eb_rptscheme"),
    ControlVersion(new MultiLangEnumBridge("\u9884\u7b97\u63a7\u5236\u7248\u672c",
            "MemberQuoteResourceEnum_12","epm-eb-common"), "ControlVersion", 12, "eb_controlversion"),
    ControlRule(new MultiLangEnumBridge("\u9884\u7b97\u63a7\u5236\u7ef4\u5ea6\u5339\u914d\u89c4\u5219",
            "MemberQuoteResourceEnum_13","epm-eb-common"), "ControlRule", 13, "eb_dimmaterule"),
    ControlSet(new MultiLangEnumBridge("\u9884\u7b97\u63a7\u5236\u65b9\u5f0f",
            "MemberQuoteResourceEnum_14","epm-eb-common"), "ControlSet", 14, "eb_bgcontrolrulemain"),
    ControlMapping(new MultiLangEnumBridge("\u9884\u7b97\u63a7\u5236\u7ef4\u5ea6\u6210\u5458\u6620\u5c04",
            "MemberQuoteResourceEnum_15","epm-eb-common"), "ControlMapping", 15, "eb_dimmembermapping"),
    Report(new MultiLangEnumBridge("\u62a5\u8868",
            "MemberQuoteResourceEnum_17","epm-eb-common"), "Report", 17, "eb_reportprocess"),

    BusinessModel(new MultiLangEnumBridge("\u4e1a\u52a1\u6a21\u578b",
            "MemberQuoteResourceEnum_18","epm-eb-common"), "BusinessModel", 18, "eb_businessmodel"),
    DimView(new MultiLangEnumBridge("\u7ef4\u5ea6\u89c6\u56fe",
            "MemberQuoteResourceEnum_19","epm-eb-common"), "DimView", 19, "eb_dimensionview"),
    ApplySchemeList(new MultiLangEnumBridge("\u7533\u62a5\u65b9\u6848\u5217\u8868",
            "MemberQuoteResourceEnum_20","epm-eb-common"), "ApplySchemeList", 20, "eb_bgapplyscheme"),
    ApplyBill(new MultiLangEnumBridge("\u5355\u636e",
            "MemberQuoteResourceEnum_21","epm-eb-common"), "ApplyBill", 21, "eb_bgapplybill"),
    /**
     * The entity number is not a literal here but is read from the Account system dimension's
     * member tree model when this enum class initializes.
     */
    Account(new MultiLangEnumBridge("\u79d1\u76ee",
            "MemberQuoteResourceEnum_22","epm-eb-common"), "Account", 22,
            SysDimensionEnum.Account.getMemberTreemodel()),


    /**
     * Uses the same entity number as Scheme but a different type code (30 against 11), which
     * passes because the uniqueness check looks only at type.
     */
    RptScheme(new MultiLangEnumBridge("\u7f16\u5236\u65b9\u6848",
            "MemberQuoteResourceEnum_30","epm-eb-common"), "RptScheme", 30, "eb_rptscheme"),
    SchemeAssign(new MultiLangEnumBridge("\u65b9\u6848\u4e0b\u8fbe",
            "MemberQuoteResourceEnum_31","epm-eb-common"), "SchemeAssign", 31, "eb_schemeassign"),
    TemplateAssignOrg(new MultiLangEnumBridge("\u7f16\u5236\u65b9\u6848\u5206\u914d\u7ec4\u7ec7",
            "MemberQuoteResourceEnum_32","epm-eb-common"), "TemplateAssignOrg", 32, "eb_templateorg"),
    Integration_Mapping(new MultiLangEnumBridge("\u6570\u636e\u96c6\u6210\u6210\u5458\u6620\u5c04",
            "MemberQuoteResourceEnum_33","epm-eb-common"), "Integration_Mapping", 33, "eb_integration_map"),
    TargetScheme(new MultiLangEnumBridge("\u76ee\u6807\u4e0b\u8fbe\u65b9\u6848",
            "MemberQuoteResourceEnum_34","epm-eb-common"), "TargetScheme", 34, "bgm_targetscheme"),

    AdjustBill(new MultiLangEnumBridge("\u8c03\u6574\uff0c\u8c03\u5242\u5355",
            "MemberQuoteResourceEnum_35","epm-eb-common"), "AdjustBill", 35, "bgm_adjustbill"),

    ExecAnalyseScheme(new MultiLangEnumBridge("\u6267\u884c\u5206\u6790\u65b9\u6848",
            "MemberQuoteResourceEnum_36","epm-eb-common"), "ExecAnalyseScheme", 36, "eb_execschemeentity"),

    DiffAnalyseScheme(new MultiLangEnumBridge("\u591a\u7ef4\u5206\u6790\u65b9\u6848",
            "MemberQuoteResourceEnum_37","epm-eb-common"), "DiffAnalyseScheme", 37, "eb_diffanalyzescheme"),

    VersionCopy(new MultiLangEnumBridge("\u7248\u672c\u590d\u5236\u65b9\u6848",
            "MemberQuoteResourceEnum_38","epm-eb-common"), "VersionCopy", 38, "eb_versioncopyscheme"),

    ApplyTemplate(new MultiLangEnumBridge("\u7533\u62a5\u6a21\u677f",
            "MemberQuoteResourceEnum_39","epm-eb-common"), "ApplyTemplate", 39, "eb_applytemplate"),

    ReceiveParam(new MultiLangEnumBridge("\u63a5\u6536\u53c2\u6570",
            "MemberQuoteResourceEnum_40","epm-eb-common"), "ReceiveParam", 40, "eb_receiveparameter"),

    DecomposeScheme(new MultiLangEnumBridge("\u5206\u89e3\u65b9\u6848",
            "MemberQuoteResourceEnum_41","epm-eb-common"), "DecomposeScheme", 41, "eb_decompose_scheme"),

    IntegrationScheme(new MultiLangEnumBridge("\u6570\u636e\u96c6\u6210\u91c7\u96c6",
            "MemberQuoteResourceEnum_42","epm-eb-common"), "IntegrationScheme", 42, "eb_integration"),

    IntegrationOut(new MultiLangEnumBridge("\u6570\u636e\u96c6\u6210\u8f93\u51fa",
            "MemberQuoteResourceEnum_42","epm-eb-common"), "IntegrationOut", 43, "eb_integration_out"),

    AnalysisCanvas(new MultiLangEnumBridge("\u6c99\u76d8\u6a21\u62df",
            "MemberQuoteResourceEnum_44","epm-eb-common"), "AnalysisCanvas", 44, "eb_analysiscanvas"),

    /**
     * Type 99 sits well above the other codes; the HashSet sized 100 in the static check is only
     * an initial capacity, so larger codes would still be checked.
     */
    ViewMember(new MultiLangEnumBridge("\u89c6\u56fe\u6210\u5458",
            "MemberQuoteResourceEnum_99","epm-eb-common"), "ViewMember", 99, "eb_viewmember"),

    CentralScheme(new MultiLangEnumBridge("\u5f52\u53e3\u65b9\u6848",
            "MemberQuoteResourceEnum_23","epm-eb-common"), "CentralScheme", 23, "eb_centralscheme"),

    ExecuteRuleCase(new MultiLangEnumBridge("\u89c4\u5219\u6267\u884c\u65b9\u6848",
            "MemberQuoteResourceEnum_24","epm-eb-common"), "ExecuteRuleCase", 24, "eb_bizruledimfilter"),
    PermControlDim(new MultiLangEnumBridge("\u6743\u9650\u63a7\u5236\u7ef4\u5ea6",
            "MemberQuoteResourceEnum_22","epm-eb-common"), "PermControlDim", 25, "eb_permcontroldim"),
    CustomProperty(new MultiLangEnumBridge("\u81ea\u5b9a\u4e49\u5c5e\u6027",
            "MemberQuoteResourceEnum_45","epm-eb-common"), "CustomProperty", 45, "eb_customproperty"),
    MobReportConfig(new MultiLangEnumBridge("\u79fb\u52a8\u62a5\u8868\u8bbe\u7f6e",
            "MemberQuoteResourceEnum_25","epm-eb-common"), "MobReportConfig", 26, "eb_mobreportconfig"),
    /**
     * This and the following variable-based constants carry the number "CustomProperty" and draw
     * their entity numbers from VariableTypeEnum metadata; duplicate numbers pass the static
     * check, so the number alone cannot tell these constants apart.
     */
    RptFunction(new MultiLangEnumBridge("\u5206\u6790\u62a5\u544a\u51fd\u6570",
            "MemberQuoteResourceEnum_51","epm-eb-common"),"CustomProperty", 51, VariableTypeEnum.Function.getMetadata()),
    DimGroup(new MultiLangEnumBridge("\u7ef4\u5ea6\u7ec4\u5408",
            "MemberQuoteResourceEnum_52","epm-eb-common"),"CustomProperty", 52, VariableTypeEnum.Combination.getMetadata()),
    JudgeCondition(new MultiLangEnumBridge("\u6761\u4ef6\u5224\u65ad",
            "MemberQuoteResourceEnum_53","epm-eb-common"),"CustomProperty", 53, VariableTypeEnum.Condition.getMetadata()),
    DIMENSIONPARAM(new MultiLangEnumBridge("\u7ef4\u5ea6\u53c2\u6570",
            "MemberQuoteResourceEnum_54","epm-eb-common"),"CustomProperty", 54, VariableTypeEnum.Parameter.getMetadata()),

    RPTTEMPLATE(new MultiLangEnumBridge("\u5206\u6790\u62a5\u544a\u6a21\u677f",
            "MemberQuoteResourceEnum_55","epm-eb-common"),"CustomProperty", 55, "eb_analysereporttemplate"),

    ANALYREPORT(new MultiLangEnumBridge("\u5206\u6790\u62a5\u544a",
            "MemberQuoteResourceEnum_56","epm-eb-common"),"CustomProperty", 56, "eb_analysereport"),

    BGCONTROLRECORD(new MultiLangEnumBridge("\u9884\u7b97\u63a7\u5236\u8bb0\u5f55",
            "MemberQuoteResourceEnum_57","epm-eb-common"),"BgControlRecord", 57, "eb_bgcontrolrecord"),

    /**
     * The semicolon after this constant ends the constant list; a new constant goes before it and
     * needs a type code not yet used, such as 27.
     */
    RULE_BATCH(new MultiLangEnumBridge("\u6279\u91cf\u89c4\u5219\u65b9\u6848",
            "MemberQuoteResourceEnum_58","epm-eb-common"),"RULE_BATCH", 58, "eb_rulebatch");


    /**
     * Holds the label source; unlike the other fields it is not final, though nothing here
     * reassigns it after construction.
     */
    private MultiLangEnumBridge bridge;

    public String getName() {
        // Nothing is cached here; each call asks the bridge for the label again.
        return bridge.loadKDString();
    }


    public String getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    // type values must be unique across all constants
    static {
        // Runs after all constants are built, since they come before this block in source order.
        // HashSet.add returns false for a code already seen, so giving a new constant type 46
        // would collide with BizRuleList and throw, naming whichever of the two is declared later,
        // and the failure reaches callers as ExceptionInInitializerError.
        Set<Integer> numbers = new HashSet<>(100);
        for (MemberQuoteResourceEnum resource : MemberQuoteResourceEnum.values()) {
            if (!numbers.add(resource.getType())) {
                throw new IllegalArgumentException(resource.getNumber() + " is already used!");
            }
        }
    }

    /**
     * Identifier string for the resource; it is not required to be unique.
     */
    private final String number;
    /**
     * Integer code that callers store and pass to getEnum or getEnumByIndex; unique across
     * constants.
     */
    private final int type;

    /**
     * Entity number of the referencing resource; several constants share one.
     */
    private final String entityNumber;

    MemberQuoteResourceEnum(MultiLangEnumBridge bridge, String number, int type, String entityNumber) {
        this.bridge = bridge;
        this.number = number;
        this.type = type;
        this.entityNumber = entityNumber;
    }

    /**
     * Scans values() comparing type codes, and the static check means at most one constant
     * matches. An unknown code throws RuntimeException; index 27, for example, matches no constant
     * and fails with the message "MemberQuoteResourceEnum error index:27". Use getEnum when a
     * missing code is expected.
     */
    public static MemberQuoteResourceEnum getEnumByIndex(int index){
    	for(MemberQuoteResourceEnum e : MemberQuoteResourceEnum.values()){
    		if(e.getType() == index){
    			return e;
    		}
    	}

    	throw new RuntimeException("MemberQuoteResourceEnum error index:"+ index);
    }

    /**
     * Same scan as getEnumByIndex but returns null for an unknown code such as 27, so callers must
     * null-check the result.
     */
    public static MemberQuoteResourceEnum getEnum(int index){
    	for(MemberQuoteResourceEnum e : MemberQuoteResourceEnum.values()){
    		if(e.getType() == index){
    			return e;
    		}
    	}
    	
    	return null;
    }
}
