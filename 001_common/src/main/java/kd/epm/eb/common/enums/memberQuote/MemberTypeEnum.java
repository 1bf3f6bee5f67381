/*
 * Maps member kinds to integer type codes 0 through 11, each with a form key and a localized name.
 * getEnum finds a constant by code and getEnumByFormKey by form key; both scan values() in
 * declaration order and return null when nothing matches.
 */
package kd.epm.eb.common.enums.memberQuote;

import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum MemberTypeEnum {
    MEMBER(0, "epm_userdefinedmembertree", new MultiLangEnumBridge("\u6210\u5458","MemberTypeEnum_0", "epm-eb-common")),
    VARIABLE(1, "eb_periodvariable", new MultiLangEnumBridge("\u53d8\u91cf","MemberTypeEnum_1", "epm-eb-common")),
    DIMENSION(2, "epm_dimension", new MultiLangEnumBridge("\u7ef4\u5ea6","MemberTypeEnum_2", "epm-eb-common")),
    VIEW(3, "eb_dimensionview", new MultiLangEnumBridge("\u89c6\u56fe","MemberTypeEnum_3", "epm-eb-common")),
    BUSINESS_MODEL(4, "eb_businessmodel", new MultiLangEnumBridge("\u4e1a\u52a1\u6a21\u578b","MemberTypeEnum_4", "epm-eb-common")),
    DATASET(5, "eb_dataset", new MultiLangEnumBridge("\u6570\u636e\u96c6","MemberTypeEnum_5", "epm-eb-common")),
    RULE(6, "eb_bizruleset", new MultiLangEnumBridge("\u89c4\u5219","MemberTypeEnum_6", "epm-eb-common")),

    ATTRIBUTEVALUE(7,"eb_custompropertyvalue",new MultiLangEnumBridge("\u81ea\u5b9a\u4e49\u5c5e\u6027\u503c","MemberTypeEnum_7","epm-eb-common")),
    /**
     * The last four form keys come from VariableTypeEnum metadata rather than literals, and are
     * fixed when this class initializes.
     */
    RPTFUNCTION(8, VariableTypeEnum.Function.getMetadata(), new MultiLangEnumBridge("\u51fd\u6570","MemberTypeEnum_8", "epm-eb-common")),

    DIMGROUP(9,VariableTypeEnum.Combination.getMetadata(),new MultiLangEnumBridge("\u7ef4\u5ea6\u7ec4\u5408","MemberTypeEnum_9","epm-eb-common")),
    JUDGECONDITION(10,VariableTypeEnum.Condition.getMetadata(),new MultiLangEnumBridge("\u5224\u65ad\u6761\u4ef6","MemberTypeEnum_10","epm-eb-common")),
    DIMENSIONPARAM(11,VariableTypeEnum.Parameter.getMetadata(),new MultiLangEnumBridge("\u7ef4\u5ea6\u53c2\u6570","MemberTypeEnum_11","epm-eb-common")),
    ;

    private final int type;
    private final MultiLangEnumBridge nameBridge;
    private final String formKey;

    public String getFormKey() {
        return formKey;
    }

    public String getName() {
        // Uses the bridge's getDescription, whereas MemberQuoteResourceEnum.getName calls
        // loadKDString.
        return nameBridge.getDescription();
    }

    public int getType() {
        return type;
    }

    MemberTypeEnum(int type, String formKey, MultiLangEnumBridge nameBridge) {
        this.type = type;
        this.formKey = formKey;
        this.nameBridge = nameBridge;
    }

    /**
     * No uniqueness check guards the codes here, but they are distinct as declared, so at most one
     * constant matches; an unmatched code such as 12 returns null.
     */
    public static MemberTypeEnum getEnum(int memberType) {
        for (MemberTypeEnum type : MemberTypeEnum.values()) {
            if (memberType == type.getType()) {
                return type;
            }
        }
        return null;
    }

    public static MemberTypeEnum getEnumByFormKey(String formKey) {
        for (MemberTypeEnum type : MemberTypeEnum.values()) {
            // Calls equals on the constant's form key, so a null argument matches nothing and the
            // method returns null; the first match in declaration order wins.
            if (type.getFormKey().equals(formKey)) {
                return type;
            }
        }
        return null;
    }
}
