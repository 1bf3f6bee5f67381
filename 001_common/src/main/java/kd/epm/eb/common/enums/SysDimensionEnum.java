/*
 * Preset dimensions, each with its dimension number, the entity holding its members and a
 * localized name, plus lookups from a dimension number to the constant or to its member entity.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 系统预置维度
 */
public enum SysDimensionEnum {
    Entity("Entity", "epm_entitymembertree", "组织"),
    Account("Account", "epm_accountmembertree", "科目"),
    BudgetPeriod("BudgetPeriod", "epm_periodmembertree", "期间"),
    Version("Version", "epm_versionmembertree", "版本"),
    DataType("DataType", "epm_datatypemembertree", "数据类型"),
    ChangeType("ChangeType", "epm_changetypemembertree", "变动类型"),
    Currency("Currency", "epm_currencymembertree", "币种"),
    Metric("Metric", "epm_metricmembertree", "度量"),
    AuditTrail("AuditTrail", "epm_audittrailmembertree", "审计线索"),
    InternalCompany("InternalCompany", "epm_icmembertree", "往来组织"),
    /**
     * BudgetPeriod and Period share the member entity and source name, but their different numbers
     * give them separate resource keys.
     */
    Period("Period", "epm_periodmembertree", "期间"),
    ;

    private final String number;

    private final String memberTreemodel;

    private final String chineseName;

    SysDimensionEnum(String number, String memberTreemodel, String chineseName) {
        this.number = number;
        this.memberTreemodel = memberTreemodel;
        this.chineseName = chineseName;
    }

    public String getChineseName() {
        // The resource key comes from the number, for example "SysDimensionEnum_Account" for
        // Account.
        return ResManager.loadKDString(chineseName, "SysDimensionEnum_" + number, "epm-eb-common");
    }

    public String getNumber() {
        return number;
    }

    /**
     * 成员实体
     */
    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    /**
     * 维度编码的成员实体，非预置维度时为自定义维度的成员实体
     */
    public static String getMemberTreemodelByNumber(String number) {
        SysDimensionEnum dimension = getEnumByNumber(number);
        // "Account" gives epm_accountmembertree, while "account", a custom number or null give
        // epm_userdefinedmembertree, since matching is case-sensitive.
        return dimension == null ? "epm_userdefinedmembertree" : dimension.memberTreemodel;
    }

    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum dimension : values()) {
            if (dimension.number.equals(number)) {
                return dimension;
            }
        }
        return null;
    }
}
