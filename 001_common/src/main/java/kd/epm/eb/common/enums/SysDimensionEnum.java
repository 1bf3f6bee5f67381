package kd.epm.eb.common.enums;

/**
 * 系统预置维度
 */
public enum SysDimensionEnum {
    Entity("Entity", "epm_entitymembertree"),
    Account("Account", "epm_accountmembertree"),
    BudgetPeriod("BudgetPeriod", "epm_periodmembertree"),
    Version("Version", "epm_versionmembertree"),
    DataType("DataType", "epm_datatypemembertree"),
    ChangeType("ChangeType", "epm_changetypemembertree"),
    Currency("Currency", "epm_currencymembertree"),
    Metric("Metric", "epm_metricmembertree"),
    AuditTrail("AuditTrail", "epm_audittrailmembertree"),
    InternalCompany("InternalCompany", "epm_icmembertree"),
    ;

    private final String number;

    private final String memberTreemodel;

    SysDimensionEnum(String number, String memberTreemodel) {
        this.number = number;
        this.memberTreemodel = memberTreemodel;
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

    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum dimension : values()) {
            if (dimension.number.equals(number)) {
                return dimension;
            }
        }
        return null;
    }
}
