/*
 * Status tabs of report query, linking each tab label key to a status code, with a reverse lookup
 * from label key.
 */
package kd.epm.eb.common.enums;

/**
 * 报表查询的状态页签：状态编码（eb_reportprocess.status）及页签标签的标识
 */
public enum ReportQueryStatusEnum {
    ALL("ALL", "lab_all"),
    UNCOMMIT("A", "lab_uncommit"),
    COMMIT("B", "lab_commit"),
    APPROVED("C", "lab_approved"),
    REJECTED("D", "lab_rejected"),
    ;

    private final String number;

    private final String labKey;

    ReportQueryStatusEnum(String number, String labKey) {
        this.number = number;
        this.labKey = labKey;
    }

    public String getNumber() {
        return number;
    }

    public String getLabKey() {
        return labKey;
    }

    /**
     * 页签标签对应的状态，不识别时为 null
     */
    public static ReportQueryStatusEnum getEnumByKey(String labKey) {
        // Exact, case-sensitive match: "lab_commit" gives COMMIT, while "LAB_COMMIT" or null give
        // null because String.equals(null) is false.
        for (ReportQueryStatusEnum status : values()) {
            if (status.labKey.equals(labKey)) {
                return status;
            }
        }
        return null;
    }
}
