/*
 * Dimension group types, either member combination or formula, each with a localized display name.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 维度组合类型
 */
public enum DimGroupTypeEnum {
    MEMBER(new MultiLangEnumBridge("成员组合", "DimGroupTypeEnum_0", "epm-eb-common")),
    FORMULA(new MultiLangEnumBridge("公式", "DimGroupTypeEnum_1", "epm-eb-common"));

    private final MultiLangEnumBridge name;

    DimGroupTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        // The name is resolved from the language resource on each call.
        return name.loadKDString();
    }
}
