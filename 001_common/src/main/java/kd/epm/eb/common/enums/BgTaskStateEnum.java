/*
 * Report filling states mapped to stored status codes.
 */
package kd.epm.eb.common.enums;

/**
 * 报表填报状态，number 为存储值（eb_reportprocess.status）
 */
public enum BgTaskStateEnum {
    // 未编制
    UNSTARTED("0"),
    // 已提交
    UNDERWAY("3"),
    // 已审核
    COMPLETED("5"),
    ;

    private final String number;

    BgTaskStateEnum(String number) {
        this.number = number;
    }

    /**
     * Codes "0", "3" and "5" are not consecutive, so store getNumber, never the ordinal, which
     * would give 0, 1, 2.
     */
    public String getNumber() {
        return number;
    }
}
